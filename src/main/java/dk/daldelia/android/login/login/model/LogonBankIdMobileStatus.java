/*
 * Read-only REST response that Jackson builds through the private creator from the status
 * property.
 */
package dk.daldelia.android.login.login.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dk.daldelia.android.model.RestApiModel;

public class LogonBankIdMobileStatus implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private static final String STATUS_OK = "OK";

    private final String status;

    @JsonCreator
    private LogonBankIdMobileStatus(@JsonProperty("status") String status) {
        this.status = status;
    }

    /**
     * Case-sensitive match against OK; a null or absent status gives false instead of an
     * exception.
     */
    public boolean isStatusOk() {
        return STATUS_OK.equals(status);
    }
}
