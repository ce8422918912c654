/*
 * Future payment details whose creditor is a payment card; creditorResource is overridden with
 * that type and starts as null.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard

class FuturePaymentDetailsPaymentCard : FuturePaymentDetails<PaymentResourceCreditorPaymentCard>() {

    override var creditorResource: PaymentResourceCreditorPaymentCard? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
