// Stand-in for the AmneziaWG library's Curve25519 key pair (no TUN, written for this project).
// The public key is derived with BouncyCastle's X25519.
package org.amnezia.awg.crypto;

import java.security.SecureRandom;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair() {
        this(randomPrivateKey());
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        byte[] publicBytes = new byte[Key.LENGTH];
        // X25519 clamps the scalar itself, so an unclamped private key gives the same result as
        // WireGuard.
        X25519.generatePublicKey(privateKey.bytes, 0, publicBytes, 0);
        publicKey = new Key(publicBytes);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    private static Key randomPrivateKey() {
        byte[] bytes = new byte[Key.LENGTH];
        new SecureRandom().nextBytes(bytes);
        bytes[0] &= (byte) 248;
        bytes[31] &= 127;
        bytes[31] |= 64;
        return new Key(bytes);
    }
}
