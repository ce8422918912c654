/*
 * Response for the login prepare step; all of its content comes from NonceResponse.
 */
package dk.daldelia.android.login.login;

import dk.daldelia.android.responses.NonceResponse;

public class BankIdLoginPrepareResponse extends NonceResponse {

    public BankIdLoginPrepareResponse() { }
}
