// Stand-in for the AmneziaWG library's 32-byte Curve25519 key (no TUN, written for this project).
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {
    static final int LENGTH = 32;

    final byte[] bytes;

    Key(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Key fromBase64(String text) throws KeyFormatException {
        // Exactly 44 characters of standard Base64 with one '=' of padding. Re-encoding must give
        // the same text, so non-canonical spellings are refused too.
        if (text == null || text.length() != 44 || !text.endsWith("=")) {
            throw new KeyFormatException("Key must be 44 characters of Base64");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("Key is not valid Base64");
        }
        Key key = fromBytes(bytes);
        if (!key.toBase64().equals(text)) throw new KeyFormatException("Key is not canonical Base64");
        return key;
    }

    public static Key fromBytes(byte[] bytes) throws KeyFormatException {
        if (bytes == null || bytes.length != LENGTH) {
            throw new KeyFormatException("Key must be " + LENGTH + " bytes");
        }
        return new Key(bytes.clone());
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key key && Arrays.equals(bytes, key.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
