/*
 * Holds an agreement's settings as a REST model. The getters for the service configuration and the
 * payment profile hand back shared null objects when unset, so calls can be chained without null
 * checks.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.RestApiModel;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class AgreementConfiguration implements RestApiModel {

    private static final long serialVersionUID = 1L;
    // Shared null object
    public static final AgreementConfiguration NULL_CONFIGURATION = new AgreementConfiguration();
    private ServiceConfiguration serviceConfiguration;
    private boolean ownAgreement;
    private String phoneNumber;
    private PaymentProfile paymentProfile;
    private String customerNumber;

    public ServiceConfiguration getServiceConfiguration() {
        // A null field yields ServiceConfiguration.NULL_CONFIGURATION, which is one instance
        // shared by every such caller, so treat it as read-only.
        return serviceConfiguration == null ? ServiceConfiguration.NULL_CONFIGURATION : serviceConfiguration;
    }

    public void setServiceConfiguration(ServiceConfiguration serviceConfiguration) {
        this.serviceConfiguration = serviceConfiguration;
    }

    public boolean isOwnAgreement() {
        return ownAgreement;
    }

    public void setOwnAgreement(boolean ownAgreement) {
        this.ownAgreement = ownAgreement;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PaymentProfile getPaymentProfile() {
        // The null profile returned here is one shared mutable instance, so calling its setters
        // changes it for every later caller.
        return paymentProfile == null ? PaymentProfile.NULL_CONFIGURATION : paymentProfile;
    }

    public void setPaymentProfile(PaymentProfile paymentProfile) {
        this.paymentProfile = paymentProfile;
    }

    /**
     * Goes through getPaymentProfile, so a missing profile returns the null profile's account,
     * which is null unless that shared object was changed, and never throws a
     * NullPointerException.
     */
    public String getDefaultPaymentAccountId() {
        return getPaymentProfile().getDefaultPaymentAccount();
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }
}
