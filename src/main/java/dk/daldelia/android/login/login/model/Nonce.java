package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Nonce from the server for the device attestation.
 */
public class Nonce implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setNonce is called.
     */
    private String nonce;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(final String nonce) {
        this.nonce = nonce;
    }

}
