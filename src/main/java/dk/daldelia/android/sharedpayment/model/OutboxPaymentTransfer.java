/*
 * Payment to an account creditor as held in the outbox, with the clearing choice picked for it;
 * clearingChoice is null until set, which is not the same as ClearingChoice.Unknown.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;

/**
 * Represents an outbox creditor transfer.
 */
public class OutboxPaymentTransfer extends Payment<PaymentResourceCreditorAccount> {

    private static final long serialVersionUID = 1L;

    private ClearingChoice clearingChoice;

    public ClearingChoice getClearingChoice() {
        return clearingChoice;
    }

    public void setClearingChoice(ClearingChoice clearingChoice) {
        this.clearingChoice = clearingChoice;
    }
}
