/*
 * Future payment details whose creditor is an account; the override fixes creditorResource to that
 * type, starting null.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.account.model.PaymentResourceCreditorAccount

class FuturePaymentDetailsAccount : FuturePaymentDetails<PaymentResourceCreditorAccount>() {

    override var creditorResource: PaymentResourceCreditorAccount? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
