/*
 * Stand-in for the device's "AndroidKeyStore", which Robolectric lacks: keys made by its key (pair) generators are kept
 * in memory under their alias, outliving the app's process as on a device; each test starts with an empty store, as a
 * fresh device.
 */
package dk.daldelia.android;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class TestAndroidKeyStore extends Provider {

    /** Key and certificate chain (null for secret keys) by alias. */
    private static final Map<String, Object[]> KEYS = new ConcurrentHashMap<>();

    private TestAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore for tests");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
        put("KeyPairGenerator.RSA", RsaPairs.class.getName());
        put("KeyPairGenerator.EC", EcPairs.class.getName());
        put("KeyGenerator.AES", AesKeys.class.getName());
    }

    public static void install() {
        // One per Robolectric sandbox: a store left by another sandbox's class loader is replaced.
        if (!(Security.getProvider("AndroidKeyStore") instanceof TestAndroidKeyStore)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new TestAndroidKeyStore());
        }
        KEYS.clear();
    }

    /** The first provider other than this one that serves {@code service}. */
    static Provider software(final String service) {
        for (Provider provider : Security.getProviders(service)) {
            if (!(provider instanceof TestAndroidKeyStore)) {
                return provider;
            }
        }
        throw new IllegalStateException(service);
    }

    public static class Spi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            return KEYS.containsKey(alias) ? (Key) KEYS.get(alias)[0] : null;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return KEYS.containsKey(alias) ? (Certificate[]) KEYS.get(alias)[1] : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            final Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        @Override public Date engineGetCreationDate(String alias) {
            // The real AndroidKeyStore gives the date the entry was created; this stub gives the
            // current time on every call.
            return KEYS.containsKey(alias) ? new Date() : null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, new Object[]{key, chain});
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The real AndroidKeyStore can hold trusted certificate entries; this stub throws
            // instead.
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }
        @Override public int engineSize() {
            return KEYS.size();
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
        /**
         * Empty here, while the real AndroidKeyStore throws UnsupportedOperationException, as it
         * cannot be written to a stream.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Makes a key pair of the spec's type (else its own) and keeps it under the spec's alias. */
    abstract static class Pairs extends KeyPairGeneratorSpi {
        private String alias;
        private String type;

        abstract String defaultType();

        @Override public void initialize(int keysize, SecureRandom random) {
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            type = defaultType();
            if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                if (((KeyPairGeneratorSpec) params).getKeyType() != null) {
                    type = ((KeyPairGeneratorSpec) params).getKeyType();
                }
            } else if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }
        }
        @Override public KeyPair generateKeyPair() {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance(type, software("KeyPairGenerator." + type));
                // Sizes are fixed at 256 bits for EC and 2048 for RSA, whatever the spec asks; the
                // real store uses the spec's key size.
                generator.initialize("EC".equals(type) ? 256 : 2048);
                final KeyPair pair = generator.generateKeyPair();
                // The keys come from a software provider, so the private key exports its encoding,
                // where a real AndroidKeyStore private key gives none.
                KEYS.put(alias, new Object[]{pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())}});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class RsaPairs extends Pairs {
        @Override String defaultType() {
            return "RSA";
        }
    }

    public static class EcPairs extends Pairs {
        @Override String defaultType() {
            return "EC";
        }
    }

    public static class AesKeys extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) {
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                final KeyGenerator generator = KeyGenerator.getInstance("AES", software("KeyGenerator.AES"));
                // AES keys are always 256 bits here; the real store takes the size from the spec.
                generator.init(256);
                final SecretKey key = generator.generateKey();
                KEYS.put(alias, new Object[]{key, null});
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The self-signed certificate the device keeps with a key pair: only its public key is read. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(final PublicKey key) {
            super("X.509");
            this.key = key;
        }
        @Override public byte[] getEncoded() {
            return key.getEncoded();
        }
        @Override public void verify(PublicKey key) {
        }
        @Override public void verify(PublicKey key, String sigProvider) {
        }
        @Override public String toString() {
            return "Certificate of " + key;
        }
        @Override public PublicKey getPublicKey() {
            return key;
        }
    }
}
