/*
 * Holds an agreement's payment settings as a mutable REST model: a maximum amount, a default
 * account id, a confirmation string and three display flags. When an agreement has no profile,
 * AgreementConfiguration hands out the shared NULL_CONFIGURATION instead. That instance keeps its
 * setters, so treat a profile you did not create as read-only.
 */
package dk.daldelia.android.login.login.model;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

public class PaymentProfile implements RestApiModel {
    private static final long serialVersionUID = 1L;
    // Shared null object
    public static final PaymentProfile NULL_CONFIGURATION = new PaymentProfile();
    /**
     * May be null, including on the shared null profile, so check it before use.
     */
    private Amount maxPaymentAmount;
    /**
     * Read by AgreementConfiguration.getDefaultPaymentAccountId, which returns null here when this
     * is the untouched null profile.
     */
    private String defaultPaymentAccount;
    private String paymentConfirmation;
    /**
     * This flag and the two below default to false, so the null profile reports all three as off.
     */
    private boolean paymentShowSortOrder;
    private boolean paymentShowRegistration;
    private boolean paymentDueDateDefault;

    public Amount getMaxPaymentAmount() {
        return maxPaymentAmount;
    }

    public void setMaxPaymentAmount(Amount maxPaymentAmount) {
        this.maxPaymentAmount = maxPaymentAmount;
    }

    public String getDefaultPaymentAccount() {
        return defaultPaymentAccount;
    }

    public void setDefaultPaymentAccount(String defaultPaymentAccount) {
        this.defaultPaymentAccount = defaultPaymentAccount;
    }

    public String getPaymentConfirmation() {
        return paymentConfirmation;
    }

    public void setPaymentConfirmation(String paymentConfirmation) {
        this.paymentConfirmation = paymentConfirmation;
    }

    public boolean isPaymentShowSortOrder() {
        return paymentShowSortOrder;
    }

    public void setPaymentShowSortOrder(boolean paymentShowSortOrder) {
        this.paymentShowSortOrder = paymentShowSortOrder;
    }

    public boolean isPaymentShowRegistration() {
        return paymentShowRegistration;
    }

    public void setPaymentShowRegistration(boolean paymentShowRegistration) {
        this.paymentShowRegistration = paymentShowRegistration;
    }

    public boolean isPaymentDueDateDefault() {
        return paymentDueDateDefault;
    }

    public void setPaymentDueDateDefault(boolean paymentDueDateDefault) {
        this.paymentDueDateDefault = paymentDueDateDefault;
    }
}
