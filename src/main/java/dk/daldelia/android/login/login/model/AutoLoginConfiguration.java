/*
 * Bundles an agreement configuration with an array of user-agreement entries as one REST model.
 * Both fields stay null until they are set.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;

public class AutoLoginConfiguration implements RestApiModel {

    private static final long serialVersionUID = 1L;

    private AgreementConfiguration agreementConfiguration;
    private UserAndAgreement[] agreements;

    public AgreementConfiguration getAgreementConfiguration() {
        return agreementConfiguration;
    }

    public void setAgreementConfiguration(final AgreementConfiguration agreementConfiguration) {
        this.agreementConfiguration = agreementConfiguration;
    }

    /**
     * Returns the stored array itself, so element changes made by the caller show here; it may be
     * null.
     */
    public UserAndAgreement[] getAgreements() {
        return agreements;
    }

    public void setAgreements(final UserAndAgreement[] agreements) {
        this.agreements = agreements;
    }
}
