package dk.daldelia.android.model.signing;

import dk.daldelia.android.model.RestApiModel;

/**
 * Names the transaction a signing call is for.
 */
public class SigningBase implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Names the pending transaction the signature applies to; subclasses add the credentials.
     */
    private String transId;

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }
}
