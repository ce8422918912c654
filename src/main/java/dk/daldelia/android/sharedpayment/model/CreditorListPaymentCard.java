/*
 * Binds the generic creditor type to payment-card creditor resources and adds nothing but a
 * serialization version.
 */
package dk.daldelia.android.sharedpayment.model;

import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;

public class CreditorListPaymentCard extends Creditor<PaymentResourceCreditorPaymentCard> {

    private static final long serialVersionUID = 1L;
}
