package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard

/**
 * Keeps its own typed field, so the creditor is read and written here as a payment card resource.
 */
class FuturePaymentDetailsPaymentCard : FuturePaymentDetails<PaymentResourceCreditorPaymentCard>() {

    private var creditorResource: PaymentResourceCreditorPaymentCard? = null

    override fun getCreditorResource(): PaymentResourceCreditorPaymentCard? = creditorResource
    override fun setCreditorResource(creditorResource: PaymentResourceCreditorPaymentCard?) {
        this.creditorResource = creditorResource
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
