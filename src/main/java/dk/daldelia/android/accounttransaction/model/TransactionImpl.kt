/*
 * Mutable bean for a plain account movement: the type is always MOVEMENT, clearing always Standard
 * and reconciled always false. The date and the sign date both come from paymentDate, so they are
 * equal and null together. Text reads the label, and the spending overview getters return the icon
 * and category label properties, which subclasses can override.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.account.model.ClearingType
import dk.daldelia.android.model.Amount
import org.joda.time.LocalDate
import java.util.Date

open class TransactionImpl : Transaction {

    private var entityKey: Map<String, Any>? = null
    var paymentDate: LocalDate? = null

    override var amount: Amount? = null
    private var balance: Amount? = null
    var label: String? = null

    open var icon: Icon? = null
    private var originalText: String? = null

    open var categoryLabel: String? = null
    open var subCategoryLabel: String? = null

    override fun getTransactionType(): AccountTransaction.TransactionType {
        return AccountTransaction.TransactionType.MOVEMENT
    }

    override fun getDate(): Date? {
        return paymentDateOrNull
    }

    override fun getDayClearing(): ClearingType {
        return ClearingType.Standard
    }

    override fun getSignDate(): Date? {
        return paymentDateOrNull
    }

    override fun isReconciled(): Boolean {
        return false
    }

    override fun getBalance(): Amount? {
        return balance
    }

    open fun setBalance(balance: Amount?) {
        this.balance = balance
    }

    override fun getEntityKey(): Map<String, Any>? {
        return entityKey
    }

    open fun setEntityKey(entityKey: Map<String, Any>?) {
        this.entityKey = entityKey
    }

    override fun getText(): String? {
        return label
    }

    /**
     * Writes the same label returned by getText, so text and label are one value.
     */
    open fun setText(value: String?) {
        label = value
    }

    override fun getOriginalText(): String? {
        return originalText
    }

    /**
     * Marks this setter for Jackson so original text can be deserialized.
     */
    @JsonProperty
    open fun setOriginalText(originalText: String?) {
        this.originalText = originalText
    }

    /**
     * Converts through Joda's toDate, giving the start of that day in the default time zone; null
     * when no payment date.
     */
    private val paymentDateOrNull: Date?
        get() = paymentDate?.toDate()

    override fun getSpendingOverviewIcon(): Icon? {
        return icon
    }

    override fun getSpendingOverviewCategoryLabel(): String? {
        return categoryLabel
    }

    override fun getSpendingOverviewSubCategoryLabel(): String? {
        return subCategoryLabel
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
