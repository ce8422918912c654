package dk.daldelia.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the device's "AndroidKeyStore", which Robolectric lacks: an in-memory key store, so the app's
 * keystore handlers (asked on every server call) find an empty store as on a fresh device.
 */
public final class TestAndroidKeyStore extends Provider {

    private TestAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore for tests");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new TestAndroidKeyStore());
        }
    }

    public static class Spi extends KeyStoreSpi {
        private final KeyStore store;

        public Spi() throws Exception {
            store = KeyStore.getInstance("PKCS12");
        }

        @Override public Key engineGetKey(String alias, char[] password) {
            try { return store.getKey(alias, password); } catch (Exception e) { return null; }
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            try { return store.getCertificateChain(alias); } catch (Exception e) { return null; }
        }
        @Override public Certificate engineGetCertificate(String alias) {
            try { return store.getCertificate(alias); } catch (Exception e) { return null; }
        }
        @Override public Date engineGetCreationDate(String alias) {
            try { return store.getCreationDate(alias); } catch (Exception e) { return null; }
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws java.security.KeyStoreException {
            store.setKeyEntry(alias, key, password, chain);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
                throws java.security.KeyStoreException {
            store.setKeyEntry(alias, key, chain);
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert)
                throws java.security.KeyStoreException {
            store.setCertificateEntry(alias, cert);
        }
        @Override public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
            store.deleteEntry(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            try { return store.aliases(); } catch (Exception e) { return java.util.Collections.emptyEnumeration(); }
        }
        @Override public boolean engineContainsAlias(String alias) {
            try { return store.containsAlias(alias); } catch (Exception e) { return false; }
        }
        @Override public int engineSize() {
            try { return store.size(); } catch (Exception e) { return 0; }
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            try { return store.isKeyEntry(alias); } catch (Exception e) { return false; }
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            try { return store.isCertificateEntry(alias); } catch (Exception e) { return false; }
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            try { return store.getCertificateAlias(cert); } catch (Exception e) { return null; }
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
        }
        @Override public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
            try { store.load(null, null); } catch (Exception e) { throw new java.io.IOException(e); }
        }
    }
}
