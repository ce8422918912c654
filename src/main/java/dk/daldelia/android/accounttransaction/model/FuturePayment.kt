/*
 * Base for scheduled payments that supplies part of what AccountTransaction asks for: entity key,
 * balance, transaction type and day clearing. Subclasses choose the creditor resource type through
 * T.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.account.model.ClearingType
import dk.daldelia.android.account.model.Payment
import dk.daldelia.android.account.model.PaymentResource
import dk.daldelia.android.model.Amount

abstract class FuturePayment<T : PaymentResource> : Payment<T>() {
    private var entityKey: Any? = null
    var calculatedAmount: Amount? = null
    /**
     * The four capability flags have private setters, so code outside this class can read them but
     * not set them.
     */
    var isDeletable = false
        private set
    var isPayNowAvailable = false
        private set
    var isResumable = false
        private set
    var isStoppable = false
        private set

    fun getEntityKey(): Any? = entityKey

    fun setEntityKey(entityKey: Any?) {
        this.entityKey = entityKey
    }

    fun getTransactionType(): AccountTransaction.TransactionType {
        return AccountTransaction.TransactionType.FUTURE_PAYMENT
    }

    /**
     * The balance reported for a future payment is its calculated amount, not an account balance.
     */
    fun getBalance(): Amount? {
        return calculatedAmount
    }

    /**
     * Returns Standard for every future payment, whatever the payment's own clearing choice.
     */
    fun getDayClearing(): ClearingType? {
        return ClearingType.Standard
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
