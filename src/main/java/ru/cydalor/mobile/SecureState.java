/*
 * Keeps a JSON session record encrypted at rest under an AES-256-GCM key held in the Android
 * Keystore, alongside a P-256 signing key under a second alias. The constructor loads the
 * keystore, creates any missing key, then either decrypts the existing file or builds a fresh
 * record with an installation id and an empty operations map and writes it at once. The data
 * object is shared and mutable, so any caller that changes it must call save() to persist the
 * change. operation() hands out one stable UUID per purpose.
 */
package ru.cydalor.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SecureState {
    private static final String IDENTITY = "hbr.identity.v1";
    private static final String STORAGE = "hbr.storage.v1";
    private final KeyStore keys;
    private final AtomicFile file;
    final JSONObject data;

    SecureState(Context context) throws Exception {
        keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "session.enc"));
        boolean exists = file.getBaseFile().exists();
        // An existing file with a missing key cannot be decrypted, so the constructor fails here
        // instead of generating new keys that would leave the file unreadable.
        if (exists && (!keys.containsAlias(IDENTITY) || !keys.containsAlias(STORAGE))) {
            throw new IllegalStateException("Ключи устройства недоступны. Требуется восстановление входа.");
        }
        if (!keys.containsAlias(IDENTITY)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(IDENTITY,
                    KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        if (!keys.containsAlias(STORAGE)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(STORAGE,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        if (exists) {
            byte[] body = file.readFully();
            // 29 bytes is the minimum: 1 version byte, a 12-byte IV and a 16-byte GCM tag; the
            // version byte must be 1.
            if (body.length < 29 || body[0] != 1) throw new IllegalStateException("Invalid state");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from bytes 1 to 12, and the 128-bit tag length matches what save()
            // produces.
            cipher.init(Cipher.DECRYPT_MODE, storageKey(),
                    new GCMParameterSpec(128, body, 1, 12));
            // This associated data must match save() exactly, or doFinal fails tag verification.
            cipher.updateAAD("HBR-STATE-V1".getBytes(StandardCharsets.UTF_8));
            // The ciphertext, with its tag appended, starts at offset 13 and runs to the end of
            // the body.
            data = new JSONObject(new String(cipher.doFinal(body, 13, body.length - 13),
                    StandardCharsets.UTF_8));
        } else {
            data = new JSONObject().put("installation_id", UUID.randomUUID().toString())
                    .put("operations", new JSONObject());
            // The record is persisted immediately so the new installation id stays the same across
            // restarts.
            save();
        }
    }

    private SecretKey storageKey() throws Exception {
        return (SecretKey) keys.getKey(STORAGE, null);
    }

    PrivateKey identityKey() throws Exception {
        return (PrivateKey) keys.getKey(IDENTITY, null);
    }

    /**
     * getEncoded on the public key gives its X.509 SubjectPublicKeyInfo bytes, which are returned
     * as Base64.
     */
    String publicIdentity() throws Exception {
        return Base64.getEncoder().encodeToString(
                keys.getCertificate(IDENTITY).getPublicKey().getEncoded());
    }

    String operation(String purpose) throws Exception {
        // Only the most recent operation per renew:/prepare: purpose is kept;
        // a new purpose replaces the earlier one of the same kind.
        JSONObject operations = data.getJSONObject("operations");
        // Pruning happens before the lookup. Example: after "renew:a" has an id, asking for
        // "renew:b" removes "renew:a" and stores a new UUID for "renew:b".
        pruneVpnOperations(operations, purpose);
        if (!operations.has(purpose)) {
            operations.put(purpose, UUID.randomUUID().toString());
            save();
        }
        return operations.getString(purpose);
    }

    /**
     * Purposes without either prefix leave the map untouched. The purpose's own key is never
     * removed, and removal goes through the key iterator, so the map is edited in place.
     */
    static void pruneVpnOperations(JSONObject operations, String purpose) {
        // Drops every other key sharing the purpose's renew:/prepare: prefix.
        String prefix = purpose.startsWith("renew:") ? "renew:"
                : purpose.startsWith("prepare:") ? "prepare:" : null;
        if (prefix == null) return;
        Iterator<String> existing = operations.keys();
        while (existing.hasNext()) {
            String key = existing.next();
            if (key.startsWith(prefix) && !key.equals(purpose)) {
                existing.remove();
            }
        }
    }

    void save() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider generates a fresh one for every save.
        cipher.init(Cipher.ENCRYPT_MODE, storageKey());
        cipher.updateAAD("HBR-STATE-V1".getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
        // The written layout mirrors the constructor's parsing: version 1, then the 12-byte IV,
        // then the ciphertext with its tag.
        byte[] bytes = ByteBuffer.allocate(13 + encrypted.length).put((byte) 1)
                .put(cipher.getIV()).put(encrypted).array();
        FileOutputStream output = null;
        try {
            // AtomicFile only commits the new contents on finishWrite, so a crash leaves the
            // previous file intact.
            output = file.startWrite(); output.write(bytes); file.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial write, and the original error is rethrown to the
            // caller.
            if (output != null) file.failWrite(output); throw error;
        }
    }
}
