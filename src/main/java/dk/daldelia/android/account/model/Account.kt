/*
 * Read-only contract for one account: its identity, display name, balances, currency and flags
 * that decide which features may use it. Some flags are properties and others are functions.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel
import dk.daldelia.android.model.enumeration.CurrencyType

interface Account : RestApiModel {
    val id: String?
    val entityKey: EntityKey?
    val type: String?
    val agreementId: String?
    fun getOwnName(): String
    val formattedId: String
    val amount: Amount?
    val availableAmount: Amount?
    val reservedAmount: Amount?
    val currency: CurrencyType?
    val isFavorite: Boolean
    val isCanRename: Boolean
    val isShowAvailableAmount: Boolean
    val isCreditAccount: Boolean
    val isDebetAccount: Boolean
    /**
     * The three may* functions and supportFuturePayments are capability checks that callers ask
     * before offering a feature for this account.
     */
    fun mayShowAccountMovement(): Boolean
    fun mayShowAccountTerms(): Boolean
    fun mayUseInGiro(): Boolean
    val isLiquidityZone: Boolean
    fun includedInSpending(): Boolean
    val sortNumber: Int
    val accountNumberQuery: String?
    val isLoan: Boolean
    fun supportFuturePayments(): Boolean
}
