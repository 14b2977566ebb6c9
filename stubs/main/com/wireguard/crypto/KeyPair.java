// Stand-in for com.wireguard.crypto.KeyPair of com.wireguard.android:tunnel, which no registry
// here serves: an X25519 key pair computed with the JDK.
package com.wireguard.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** Makes a new random, clamped private key. */
    public KeyPair() {
        this(clamped());
    }

    /** The public key is the private key times the X25519 base point (u = 9). */
    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH", "SunEC");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519", "SunEC");
            agreement.init(factory.generatePrivate(
                    new XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.getBytes())));
            agreement.doPhase(factory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            publicKey = new Key(agreement.generateSecret());
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    private static Key clamped() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        bytes[0] &= (byte) 248;
        bytes[31] = (byte) ((bytes[31] & 127) | 64);
        return new Key(bytes);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
