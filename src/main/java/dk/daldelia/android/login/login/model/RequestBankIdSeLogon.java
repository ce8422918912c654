/*
 * Request holding one ssn string fixed at construction; unlike the other models it is not a
 * RestApiModel.
 */
package dk.daldelia.android.login.login.model;

public class RequestBankIdSeLogon {
    final String ssn;

    public RequestBankIdSeLogon(String ssn) {

        this.ssn = ssn;
    }

    public String getSsn() {
        return ssn;
    }
}
