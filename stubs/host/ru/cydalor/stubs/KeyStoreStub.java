package ru.cydalor.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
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

/**
 * Host stand-in for the device's "AndroidKeyStore" provider: a KeyStore, an EC KeyPairGenerator
 * and an AES KeyGenerator that take android.security.keystore.KeyGenParameterSpec and keep the
 * keys in memory. The keys are ordinary software keys made by the JVM's own providers, so
 * Signature and Cipher work with them without naming a provider.
 *
 * <p>Call {@link #install()} inside the Robolectric sandbox (in a @Before method or before
 * anything builds a SecureState). Providers are JVM-global while this class and
 * KeyGenParameterSpec belong to one sandbox's class loader, so install() replaces a provider of
 * the same name left by an earlier sandbox. The keys live in a static map of this class: they
 * survive a new SecureState within the same sandbox, like keys on a phone survive a restart of
 * the app. Tests can drop a key with KeyStore.deleteEntry(alias).
 */
public final class KeyStoreStub extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    private static final class Entry {
        final PrivateKey privateKey;
        final SecretKey secretKey;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(PrivateKey privateKey, SecretKey secretKey, Certificate[] chain) {
            this.privateKey = privateKey;
            this.secretKey = secretKey;
            this.chain = chain;
        }
    }

    public KeyStoreStub() {
        super(NAME, "1.0", "Host stand-in for the Android Keystore (keys in memory)");
        putService(new StubService(this, "KeyStore", NAME, StubKeyStore.class.getName()));
        putService(new StubService(this, "KeyPairGenerator", "EC", StubEcGenerator.class.getName()));
        putService(new StubService(this, "KeyGenerator", "AES", StubAesGenerator.class.getName()));
    }

    /**
     * Registers the stand-in (at the end of the provider list, as Android does), replacing a
     * provider of the same name from another class loader. Idempotent within one sandbox.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == KeyStoreStub.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new KeyStoreStub());
    }

    /** Builds the SPIs directly, so they need not be found by class name. */
    private static final class StubService extends Provider.Service {
        StubService(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore": return new StubKeyStore();
                case "KeyPairGenerator": return new StubEcGenerator();
                case "KeyGenerator": return new StubAesGenerator();
                default: throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm());
            }
        }
    }

    private static KeyGenParameterSpec keystoreSpec(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported params class: "
                    + (params == null ? "null" : params.getClass().getName())
                    + ". Supported: " + KeyGenParameterSpec.class.getName());
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        String alias = spec.getKeystoreAlias();
        if (alias == null || alias.isEmpty()) throw new InvalidAlgorithmParameterException("Empty keystore alias");
        return spec;
    }

    /** KeyPairGenerator.EC: an ordinary EC pair (secp256r1 unless the spec names a curve or size). */
    public static final class StubEcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Cannot initialize without a "
                    + KeyGenParameterSpec.class.getName() + " parameter");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec candidate = keystoreSpec(params);
            AlgorithmParameterSpec curve = candidate.getAlgorithmParameterSpec();
            if (curve != null && !(curve instanceof ECGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("EC may only use ECGenParameterSpec");
            }
            int size = candidate.getKeySize();
            if (curve == null && size != -1 && size != 224 && size != 256 && size != 384 && size != 521) {
                throw new InvalidAlgorithmParameterException("Unsupported EC key size: " + size);
            }
            spec = candidate;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                // Added last, so this resolves to an earlier provider (SunEC, or Conscrypt in the sandbox).
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                int size = spec.getKeySize();
                if (curve == null) {
                    curve = new ECGenParameterSpec(size == 224 ? "secp224r1" : size == 384 ? "secp384r1"
                            : size == 521 ? "secp521r1" : "secp256r1");
                }
                if (random != null) generator.initialize(curve, random); else generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), null,
                        new Certificate[] {new StubCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException("EC key generation failed", error);
            }
        }
    }

    /** KeyGenerator.AES: an ordinary AES key of the spec's size (128 when the spec has none). */
    public static final class StubAesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Cannot initialize without a "
                    + KeyGenParameterSpec.class.getName() + " parameter");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a "
                    + KeyGenParameterSpec.class.getName() + " parameter");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec candidate = keystoreSpec(params);
            int size = candidate.getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            }
            spec = candidate;
            this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
                if (random != null) generator.init(size, random); else generator.init(size);
                SecretKey key = generator.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(null, key, null));
                return key;
            } catch (Exception error) {
                throw new IllegalStateException("AES key generation failed", error);
            }
        }
    }

    /** KeyStore.AndroidKeyStore over the static map; load(null) only, no store(). */
    public static final class StubKeyStore extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            if (entry == null) return null;
            return entry.privateKey != null ? entry.privateKey : entry.secretKey;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.chain == null || entry.privateKey == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.chain == null || entry.chain.length == 0 ? null : entry.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (key instanceof PrivateKey) {
                if (chain == null || chain.length == 0) throw new KeyStoreException("A private key needs a certificate chain");
                ENTRIES.put(alias, new Entry((PrivateKey) key, null, chain.clone()));
            } else if (key instanceof SecretKey) {
                ENTRIES.put(alias, new Entry(null, (SecretKey) key, null));
            } else {
                throw new KeyStoreException("Unsupported key: " + key);
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (cert == null) throw new NullPointerException("cert == null");
            Entry entry = ENTRIES.get(alias);
            if (entry != null && (entry.privateKey != null || entry.secretKey != null)) {
                throw new KeyStoreException("Entry exists and is not a trusted certificate");
            }
            ENTRIES.put(alias, new Entry(null, null, new Certificate[] {cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && (entry.privateKey != null || entry.secretKey != null);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.privateKey == null && entry.secretKey == null && entry.chain != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> each : ENTRIES.entrySet()) {
                    Certificate[] chain = each.getValue().chain;
                    if (chain != null && chain.length > 0 && chain[0].equals(cert)) return each.getKey();
                }
            }
            return null;
        }

        /** As on Android, entries need no protection parameter: getEntry(alias, null) works. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = ENTRIES.get(alias);
            if (entry == null) return null;
            if (entry.privateKey != null) return new KeyStore.PrivateKeyEntry(entry.privateKey, entry.chain.clone());
            if (entry.secretKey != null) return new KeyStore.SecretKeyEntry(entry.secretKey);
            return new KeyStore.TrustedCertificateEntry(entry.chain[0]);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
            if (password != null) throw new IllegalArgumentException("password not supported");
        }
    }

    /**
     * The certificate behind getCertificate(alias): it carries the public key; its encoding is
     * the key's SubjectPublicKeyInfo and it has no signature to verify.
     */
    public static final class StubCertificate extends Certificate {
        private final PublicKey publicKey;

        StubCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws SignatureException, InvalidKeyException {
            throw new SignatureException("The keystore stand-in's certificate carries no signature");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException, InvalidKeyException {
            verify(key);
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public String toString() {
            return "StubCertificate[" + publicKey.getAlgorithm() + ", "
                    + publicKey.getEncoded().length + "-byte SubjectPublicKeyInfo]";
        }
    }
}
