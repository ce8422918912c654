/*
 * Binds the generic creditor type to account creditor resources and adds nothing but a
 * serialization version.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;

public class CreditorListTransfer extends Creditor<PaymentResourceCreditorAccount> {

    private static final long serialVersionUID = 1L;
}
