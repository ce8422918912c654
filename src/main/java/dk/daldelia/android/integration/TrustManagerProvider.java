/*
 * Builds one lazily created X509TrustManager that accepts a server only when the public key of the
 * first certificate in its chain matches the public key of a certificate bundled in the
 * "certificates" asset folder. The first call to getX509TrustManager reads every file in that
 * folder through getCertificates, and loadCertificate parses each file. Later calls return the
 * cached instance. Both static methods are synchronized on the class, so concurrent first calls
 * build the manager only once.
 */
package dk.daldelia.android.integration;

import android.content.res.AssetManager;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Class to load and cache certificates
 */
public class TrustManagerProvider {

    /**
     * Stays null until a getX509TrustManager call loads every certificate without error. If
     * loading throws, the field stays null and the next call tries again.
     */
    private static X509TrustManager x509TrustManager;
    private static final String CERTIFICATES_DIR = "certificates";

    private static final String TAG = TrustManagerProvider.class.getName();

    public synchronized static X509TrustManager getX509TrustManager() throws IOException {
        if(x509TrustManager == null) {
            // An IOException from the asset reads, or an IllegalArgumentException from a bad file,
            // leaves the field unassigned.
            x509TrustManager = new PinningTrustManager(getCertificates());
        }
        return x509TrustManager;
    }

    private synchronized static Certificate[] getCertificates() throws IOException {
        Log.d(TAG, "Start loading certificates");
        List<Certificate> collect = new ArrayList<>();
        AssetManager assets = MobilebankApplication.getMobilbankApplication().getAssets();
        // The names are relative to the folder, so the open call puts the folder name in front of
        // each one. An empty folder gives an empty array, and the resulting manager rejects every
        // server because its key loop never matches.
        String[] certificateFiles = assets.list(CERTIFICATES_DIR);
        for (String certificateFile : certificateFiles) {
            InputStream in = assets.open(CERTIFICATES_DIR + "/" + certificateFile);
            // One file that does not parse aborts the whole load.
            collect.add(loadCertificate(in));
        }
        return collect.toArray(new Certificate[collect.size()]);
    }

    /**
     * Closing the buffered wrapper in finally also closes the asset stream it wraps. A failure
     * while closing is ignored because the certificate has already been parsed, or the parse error
     * has already been thrown.
     */
    private static Certificate loadCertificate(final InputStream streamCertificate) {
        InputStream caInput = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            caInput = new BufferedInputStream(streamCertificate);
            return certFactory.generateCertificate(caInput);
        } catch (CertificateException cause) {
            // Turns the checked parse error into an unchecked one, so it passes through
            // getCertificates, which declares only IOException.
            throw new IllegalArgumentException("asset is not valid certificate format", cause);
        } finally {
            if(caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Decides trust by comparing public keys only. It looks at chain[0] and does not validate the
     * rest of the chain.
     */
    private static class PinningTrustManager implements X509TrustManager {

        private final Certificate[] pinnedCertificates;

        private PinningTrustManager(final Certificate[] pinnedCertificates) {
            if(pinnedCertificates == null)
                throw new IllegalArgumentException("no valid cerficates provides ti PinningTrustManager");
            this.pinnedCertificates = pinnedCertificates;
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            if(chain == null)
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");

            if(chain.length <= 0)
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");

            // Only "RSA" and "ECDHE_RSA" pass, compared without regard to case. A null authType or
            // any other value throws CertificateException before any key is compared.
            if(authType == null || !(authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDHE_RSA")))
                throw new CertificateException("checkServerTrusted: AuthType is not RSA");


            RSAPublicKey serverPublicKey = (RSAPublicKey) chain[0].getPublicKey();
            // getEncoded gives the key's standard encoded form, which is compared byte for byte
            // with each pinned certificate's encoded key. The first match returns, and if none
            // match the method throws CertificateException.
            byte[] serverKey = serverPublicKey.getEncoded();
            for (final Certificate pinnedCertificate: pinnedCertificates) {
                byte[] pinnedKey = pinnedCertificate.getPublicKey().getEncoded();
                if (Arrays.equals(serverKey, pinnedKey)) {
                    return;
                }
            }
            throw new CertificateException("No valid public key found");
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
