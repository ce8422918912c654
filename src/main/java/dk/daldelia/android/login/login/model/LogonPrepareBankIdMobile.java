/*
 * Read-only REST response holding one merchant reference string.
 */
package dk.daldelia.android.login.login.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

public class LogonPrepareBankIdMobile implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private final String merchantReference;

    /**
     * Jackson sets the final field through this private creator; a missing merchantReference
     * property leaves it null.
     */
    @JsonCreator
    private LogonPrepareBankIdMobile(@JsonProperty("merchantReference") String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public String getMerchantReference() {
        return merchantReference;
    }
}
