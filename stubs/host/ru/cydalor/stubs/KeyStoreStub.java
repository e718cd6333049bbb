/*
 * Host stand-in for the device's "AndroidKeyStore" provider: a KeyStore, an EC KeyPairGenerator
 * and an AES KeyGenerator that take android.security.keystore.KeyGenParameterSpec and keep the
 * keys in memory. The keys are ordinary software keys made by the JVM's own providers, so
 * Signature and Cipher work with them without naming a provider.
 *
 * Call install() inside the Robolectric sandbox before anything builds a SecureState. Providers
 * are JVM-global while this class and KeyGenParameterSpec belong to one sandbox's class loader,
 * so install() replaces a provider of the same name left by an earlier sandbox. The keys live in
 * a static map: they survive a new SecureState, like keys on a phone survive a restart of the
 * app. Tests can drop a key with KeyStore.deleteEntry(alias).
 */
package ru.cydalor.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class KeyStoreStub extends Provider {
    private static final String NAME = "AndroidKeyStore";
    /** Alias → the private or secret key; EC entries also keep their public key. */
    private static final Map<String, Key> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, PublicKey> PUBLIC = Collections.synchronizedMap(new LinkedHashMap<>());

    private KeyStoreStub() {
        super(NAME, "1.0", "Host stand-in for the Android Keystore (keys in memory)");
        putService(new Service(this, "KeyStore", NAME, StubKeyStore.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new StubKeyStore(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new EcGenerator(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new AesGenerator(); }
        });
    }

    /** Registers the stand-in at the end of the provider list, as Android does. Idempotent. */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == KeyStoreStub.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new KeyStoreStub());
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return (KeyGenParameterSpec) params;
    }

    /** KeyPairGenerator.EC: an ordinary EC pair on the spec's curve (secp256r1 by default). */
    private static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // Added last, so this resolves to an earlier provider (SunEC, or Conscrypt in the sandbox).
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
                PUBLIC.put(spec.getKeystoreAlias(), pair.getPublic());
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException("EC key generation failed", error);
            }
        }
    }

    /** KeyGenerator.AES: an ordinary AES key of the spec's size (256 when the spec has none). */
    private static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize() == -1 ? 256 : spec.getKeySize());
                SecretKey key = generator.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                PUBLIC.remove(spec.getKeystoreAlias());
                return key;
            } catch (Exception error) {
                throw new IllegalStateException("AES key generation failed", error);
            }
        }
    }

    /** KeyStore.AndroidKeyStore over the static maps; load(null) only, no store(). */
    private static final class StubKeyStore extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            PublicKey key = PUBLIC.get(alias);
            return key == null ? null : new StubCertificate(key);
        }

        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generators");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generators");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("No certificate entries");
        }

        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
            PUBLIC.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        @Override public int engineSize() { return KEYS.size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not stored to a stream");
        }

        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }
    }

    /** The certificate behind getCertificate(alias): it carries the public key, no signature. */
    private static final class StubCertificate extends Certificate {
        private final PublicKey publicKey;

        StubCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }

        @Override public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("The stand-in's certificate carries no signature");
        }

        @Override public void verify(PublicKey key, String provider) throws SignatureException {
            verify(key);
        }

        @Override public PublicKey getPublicKey() { return publicKey; }

        @Override public String toString() { return "StubCertificate[" + publicKey.getAlgorithm() + "]"; }
    }
}
