package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.account.model.ClearingType
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.LabelValuePair
import java.util.ArrayList
import java.util.Date

/**
 * A reservation is built only through this constructor, and every listed JSON property is mapped
 * to a non-null parameter.
 */
class Reservation @JsonCreator constructor(
        @param:JsonProperty("amount") override val amount: Amount,
        @param:JsonProperty("calculatedAmount") private val calculatedAmount: Amount,
        @param:JsonProperty("labelValuePair") val labelValuePair: ArrayList<LabelValuePair>,
        @param:JsonProperty("description") private val description: String,
        @param:JsonProperty("createDate") val createDate: Date) : AccountTransaction {

    override fun getTransactionType() = AccountTransaction.TransactionType.RESERVATION

    override fun getText() = description

    override fun getDate() = createDate

    /**
     * The balance shown for a reservation is its calculated amount, not an account balance.
     */
    override fun getBalance() = calculatedAmount

    /**
     * Day clearing not supported for reservations
     */
    override fun getDayClearing(): ClearingType? = null

    /**
     * Original text not supported for reservations
     */
    override fun getOriginalText(): String? = null

    /**
     * Reservations carry no entity key, so anything keyed on one cannot address them.
     */
    override fun getEntityKey(): Any? = null

    /**
     * Sign date not supported for reservations
     */
    override fun getSignDate(): Date? = null

    /**
     * Spending overview category not supported for reservations
     */
    @JsonIgnore
    override fun getSpendingOverviewCategoryLabel(): String? = null

    /**
     * Spending overview subcategory not supported for reservations
     */
    @JsonIgnore
    override fun getSpendingOverviewSubCategoryLabel(): String? = null

    /**
     * Spending overview icon not supported for reservations
     */
    @JsonIgnore
    override fun getSpendingOverviewIcon(): Icon? = null

    /**
     * Public getter because the constructor property is private.
     */
    fun getCalculatedAmount() = calculatedAmount

    companion object {
        private const val serialVersionUID = 1L
    }
}
