/*
 * Payment to an account creditor that also records its clearing choice and a confirmed flag. Both
 * start unset, null and false, and only their setters change them, so a transfer reads as
 * unconfirmed until code marks it.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;

public class PaymentTransfer extends Payment<PaymentResourceCreditorAccount> {

    private static final long serialVersionUID = 1L;

    private ClearingChoice clearingChoice;
    private boolean confirmed;

    public ClearingChoice getClearingChoice() {
        return clearingChoice;
    }

    public void setClearingChoice(ClearingChoice clearingChoice) {
        this.clearingChoice = clearingChoice;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
