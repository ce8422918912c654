/*
 * Describes one user's agreement as a mutable REST model: names, labels, an entity key and the
 * last logon time. Two further getters derive or stub values, and JsonIgnore keeps both out of
 * JSON.
 */
package dk.daldelia.android.login.login.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.RestApiModel;

import org.joda.time.DateTime;

public class UserAndAgreement implements RestApiModel {

    private static final long serialVersionUID = 1L;

    /**
     * Shared empty entry with every field null, so getFirstName on it returns an empty string.
     */
    public static final UserAndAgreement NULL_AGREEMENT = new UserAndAgreement();

    private String userName;
    private String agreementName;
    private AgreementEntityKey entityKey;
    private String primaryLabel;
    private String secondaryLabel;
    private DateTime lastLogon;

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getAgreementName() {
        return agreementName;
    }

    public void setAgreementName(final String agreementName) {
        this.agreementName = agreementName;
    }

    public String getPrimaryLabel() {
        return primaryLabel;
    }

    public void setPrimaryLabel(final String primaryLabel) {
        this.primaryLabel = primaryLabel;
    }

    public String getSecondaryLabel() {
        return secondaryLabel;
    }

    public void setSecondaryLabel(final String secondaryLabel) {
        this.secondaryLabel = secondaryLabel;
    }

    public AgreementEntityKey getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(final AgreementEntityKey entityKey) {
        this.entityKey = entityKey;
    }

    public DateTime getLastLogon() {
        return lastLogon;
    }

    public void setLastLogon(final DateTime lastLogon) {
        this.lastLogon = lastLogon;
    }

    /**
     * Returns the text before the first space: for "ab cd" indexOf(' ') is 2, giving "ab". With no
     * space the whole name comes back, a leading space gives "", and a null name gives "" instead
     * of failing.
     */
    @JsonIgnore
    public String getFirstName() {
        return getUserName() != null
                ? getUserName().substring(0,
                        getUserName().indexOf(' ') != -1 ? getUserName().indexOf(' ') : getUserName().length())
                : "";
    }

    /**
     * Always returns null, whatever the entry holds.
     */
    @JsonIgnore
    public String getPrimaryPhone() {
        return null;
    }
}
