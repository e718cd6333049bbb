/*
 * The message builders join a fixed version tag with their fields on "\n" and return UTF-8 bytes;
 * request() hashes the body and bearer token first, so the signed text stays one line per field.
 * sign() turns such bytes into a Base64 ECDSA signature over SHA-256.
 */
package ru.cydalor.mobile;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/** Builds the newline-separated messages that are signed as request proofs. */
public final class RequestProof {
    private RequestProof() {}

    public static byte[] registration(String deviceId, String spki, long timestamp, String nonce) {
        // Field order is part of the signed format, so reordering arguments here changes every
        // resulting signature.
        return lines("HBR-REGISTER-V2", deviceId, spki, Long.toString(timestamp), nonce);
    }

    /** The two binary inputs enter the proof as lowercase hex SHA-256 digests. */
    public static byte[] request(String deviceId, long timestamp, String nonce, String method,
                                 String pathAndQuery, byte[] body, String bearer)
            throws GeneralSecurityException {
        return lines("HBR-REQUEST-V2", deviceId, Long.toString(timestamp), nonce, method,
            pathAndQuery, sha256(body), sha256(bearer.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] bootstrap(String deviceId, String spki, long timestamp, String nonce) {
        return lines("HBR-BOOTSTRAP-V2", deviceId, spki, Long.toString(timestamp), nonce);
    }

    public static String sign(PrivateKey key, byte[] message) throws GeneralSecurityException {
        // The JCA "SHA256withECDSA" signature comes out DER-encoded, and it is Base64 encoded
        // without line breaks.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(message);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    public static String sha256(byte[] bytes) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest) {
            // The high and low nibbles each become one lowercase hex digit, giving exactly 64
            // characters; the byte 0x0A becomes "0a".
            hex.append(Character.forDigit((value & 0xff) >>> 4, 16));
            hex.append(Character.forDigit(value & 0x0f, 16));
        }
        return hex.toString();
    }

    private static byte[] lines(String... fields) {
        // A null field or one holding a line break is rejected, because an embedded newline would
        // shift the field boundaries of the joined message.
        for (String field : fields)
            if (field == null || field.indexOf('\n') >= 0 || field.indexOf('\r') >= 0)
                throw new IllegalArgumentException("Invalid proof field");
        return String.join("\n", fields).getBytes(StandardCharsets.UTF_8);
    }
}
