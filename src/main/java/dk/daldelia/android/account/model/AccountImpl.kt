/*
 * Implements Account on AccountBase fields plus an optional AccountProperties object. Every flag
 * getter except supportFuturePayments reads that object and gives false when it is null. The
 * amount getters fall back to Amount.NULL_VALUE when unset. Equality and hashing depend on id
 * alone, so two instances with the same id are treated as the same account.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.Amount

open class AccountImpl : AccountBase(), Account {

    var accountProperties: AccountProperties? = null

    /**
     * The backing field may stay null, but the getter returns Amount.NULL_VALUE in its place; the
     * same holds for availableAmount and reservedAmount.
     */
    override var amount: Amount? = null
        get() = field ?: Amount.NULL_VALUE

    override var availableAmount: Amount? = null
        get() = field ?: Amount.NULL_VALUE

    override var reservedAmount: Amount? = null
        get() = field ?: Amount.NULL_VALUE

    override var sortNumber: Int = 0

    override val agreementId: String?
        get() = null

    override val formattedId: String
        get() = localizedAccountId ?: ""

    /**
     * Each flag getter checks for null first, so an account deserialized without properties
     * reports false for every flag.
     */
    override val isFavorite: Boolean
        get() = accountProperties != null && accountProperties!!.favorite

    override val isCanRename: Boolean
        get() = accountProperties != null && accountProperties!!.canRename

    override val isShowAvailableAmount: Boolean
        get() = accountProperties != null && accountProperties!!.showAvailableAmount

    override val isCreditAccount: Boolean
        get() = accountProperties != null && accountProperties!!.creditable

    override val isDebetAccount: Boolean
        get() = accountProperties != null && accountProperties!!.debitable

    /**
     * This, mayShowAccountTerms and mayUseInGiro all read the same mayQuery flag, so they always
     * agree.
     */
    override fun mayShowAccountMovement(): Boolean {
        return accountProperties != null && accountProperties!!.mayQuery
    }

    override fun mayShowAccountTerms(): Boolean {
        return accountProperties != null && accountProperties!!.mayQuery
    }

    override fun mayUseInGiro(): Boolean {
        return accountProperties != null && accountProperties!!.mayQuery
    }

    override val isLiquidityZone: Boolean
        get() = accountProperties != null && accountProperties!!.isLiquidityZone

    override fun includedInSpending(): Boolean {
        return accountProperties != null && accountProperties!!.includedInSpending
    }

    override val accountNumberQuery: String?
        get() = id

    override val isLoan: Boolean
        get() = accountProperties != null && accountProperties!!.loan

    override fun supportFuturePayments(): Boolean {
        return true
    }

    /**
     * With prime 31 and start 1, the result is 31 + id.hashCode(), or 31 when id is null, which
     * keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + if (id == null) 0 else id!!.hashCode()
        return result
    }

    /**
     * The exact class must match, so a subclass instance never equals an AccountImpl with the same
     * id. Two instances with null ids are equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj)
            return true
        if (obj == null)
            return false
        if (javaClass != obj.javaClass)
            return false
        val other = obj as AccountImpl?
        if (id == null) {
            if (other!!.id != null)
                return false
        } else if (id != other!!.id)
            return false
        return true
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
