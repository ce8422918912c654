package dk.daldelia.android.account.model

class SharedAgreementAccount : AccountImpl() {

    private var accountNumberQuery: String? = null
    private var agreementId: String? = null

    fun setAccountNumberQuery(accountNumberQuery: String?) {
        this.accountNumberQuery = accountNumberQuery
    }

    /**
     * Returns the account id rather than the value passed to setAccountNumberQuery.
     */
    override fun getAccountNumberQuery(): String? = id

    override fun getAgreementId(): String? = agreementId

    fun setAgreementId(agreementId: String?) {
        this.agreementId = agreementId
    }

    /**
     * Shared agreement accounts always report that future payments are unsupported.
     */
    override fun supportFuturePayments() = false

    companion object {
        private const val serialVersionUID = 1L
    }
}
