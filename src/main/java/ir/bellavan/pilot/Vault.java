/*
 * Stores one JSON object encrypted with AES-GCM under an Android Keystore key, in credentials.bin
 * in the app's files directory. The file holds a 12-byte IV followed by the ciphertext and its
 * 128-bit tag; save writes that layout and read parses it back. read returns an empty object when
 * the file does not exist.
 */
package ir.bellavan.pilot;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Vault {
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key is generated only when the alias is missing; later calls return the same key.
        if (!ks.containsAlias("nova-vpn-v1")) {
            KeyGenerator g = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder("nova-vpn-v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            g.generateKey();
        }
        return (SecretKey) ks.getKey("nova-vpn-v1", null);
    }

    static JSONObject read(Context context) throws Exception {
        Path file = context.getFilesDir().toPath().resolve("credentials.bin");
        if (!Files.exists(file)) return new JSONObject();
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file));
        byte[] iv = new byte[12];
        buffer.get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A tampered or truncated file, or one written under a different key, makes read throw
        // instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }

    static void save(Context context, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one; it is read back with getIV and stored
        // ahead of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        byte[] stored = ByteBuffer.allocate(12 + encrypted.length).put(cipher.getIV()).put(encrypted).array();

        Path temporary = context.getFilesDir().toPath().resolve("credentials.tmp");
        // Writing a temporary file and then atomically moving it over credentials.bin means a
        // crash mid-save leaves either the old file or the new one, never a partial file.
        Files.write(temporary, stored);
        Files.move(temporary, context.getFilesDir().toPath().resolve("credentials.bin"),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
