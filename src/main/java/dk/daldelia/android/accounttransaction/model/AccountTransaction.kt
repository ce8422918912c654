/*
 * Common read interface for rows in an account's transaction list, so reservations, booked
 * movements and future payments can sit in one list.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.account.model.ClearingType
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.RestApiModel

import java.util.Date

interface AccountTransaction : RestApiModel {
    fun getTransactionType(): TransactionType
    fun getEntityKey(): Any?
    val amount: Amount?
    fun getBalance(): Amount?
    fun getDate(): Date?
    fun getSignDate(): Date?
    fun getText(): String?
    fun getSpendingOverviewIcon(): Icon?
    fun getSpendingOverviewCategoryLabel(): String?
    fun getSpendingOverviewSubCategoryLabel(): String?
    fun getDayClearing(): ClearingType?
    fun getOriginalText(): String?

    enum class TransactionType(var backgroundColor: Int = 0) {
        // backgroundColor is a mutable field with default 0 on each constant, and enum constants
        // are single instances, so setting it changes every row of that type.
        RESERVATION,
        MOVEMENT,
        FUTURE_PAYMENT
    }
}
