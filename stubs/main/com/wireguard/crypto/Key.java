// Stand-in for com.wireguard.crypto.Key of com.wireguard.android:tunnel, which no registry here
// serves: a 32-byte WireGuard key, read from and written to base64.
package com.wireguard.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    private final byte[] bytes;

    Key(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("A key has 32 bytes");
        this.bytes = bytes.clone();
    }

    /**
     * A wrong length or bad base64 throws IllegalArgumentException here, whereas the library
     * throws the checked KeyFormatException.
     */
    public static Key fromBase64(String text) {
        return new Key(Base64.getDecoder().decode(text));
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override public boolean equals(Object other) {
        return other instanceof Key && Arrays.equals(bytes, ((Key) other).bytes);
    }

    @Override public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
