/*
 * Immutable REST request holding a birth date and a mobile number. The constructor fixes both and
 * stores them as given, with no checks.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

public class LogonBankIdMobileRequest implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private final String birthDate;
    private final String mobilenumber;

    public LogonBankIdMobileRequest(String birthDate, String mobilenumber) {
        this.birthDate = birthDate;
        this.mobilenumber = mobilenumber;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getMobilenumber() {
        return mobilenumber;
    }

}
