/*
 * A serializable bean holding three strings, a key, a user number and an agreement number, each
 * with its own getter and setter; it does no checking, so any field stays null until set.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * Key of one agreement of a user, sent back to the server to select that agreement.
 */
public class AgreementEntityKey implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private String key;
    private String userNumber;
    private String agreementNumber;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(final String userNumber) {
        this.userNumber = userNumber;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(final String agreementNumber) {
        this.agreementNumber = agreementNumber;
    }

}
