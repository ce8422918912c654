/*
 * Holds a package name and a list of certificate digest strings, both set in the constructor; the
 * list reference is kept as passed, so later changes by the caller show through
 * getApkCertificateDigests.
 */
package dk.daldelia.android.login.login.model;

import java.util.List;

import dk.daldelia.android.model.RestApiModel;

/**
 * Request for an attestation nonce, naming the app package and its signing certificates.
 */
public class NonceRequest implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String packageName;
    private List<String> apkCertificateDigests;

    public NonceRequest(final String packageName, final List<String> apkCertificateDigests) {
        this.packageName = packageName;
        this.apkCertificateDigests = apkCertificateDigests;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getApkCertificateDigests() {
        return apkCertificateDigests;
    }

}
