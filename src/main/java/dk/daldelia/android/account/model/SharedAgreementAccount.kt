/*
 * Account subtype for a shared agreement that holds a settable agreement id and reports no support
 * for future payments.
 */
package dk.daldelia.android.account.model

class SharedAgreementAccount : AccountImpl() {

    private var accountNumberQueryValue: String? = null
    private var agreementIdValue: String? = null

    fun setAccountNumberQuery(accountNumberQuery: String?) {
        this.accountNumberQueryValue = accountNumberQuery
    }

    override val accountNumberQuery: String? get() = id

    override val agreementId: String? get() = agreementIdValue

    fun setAgreementId(agreementId: String?) {
        this.agreementIdValue = agreementId
    }

    /**
     * Returns false for every instance, so callers checking future-payment support never offer it
     * here.
     */
    override fun supportFuturePayments() = false

    companion object {
        private const val serialVersionUID = 1L
    }
}
