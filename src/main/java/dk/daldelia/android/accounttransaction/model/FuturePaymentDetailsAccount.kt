package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.account.model.PaymentResourceCreditorAccount

/**
 * Keeps its own typed field, so the creditor is read and written here as an account resource.
 */
class FuturePaymentDetailsAccount : FuturePaymentDetails<PaymentResourceCreditorAccount>() {

    private var creditorResource: PaymentResourceCreditorAccount? = null

    override fun getCreditorResource(): PaymentResourceCreditorAccount? = creditorResource
    override fun setCreditorResource(creditorResource: PaymentResourceCreditorAccount?) {
        this.creditorResource = creditorResource
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
