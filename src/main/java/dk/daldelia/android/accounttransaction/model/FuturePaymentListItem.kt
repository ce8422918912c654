/*
 * A future payment shown as a row in the transaction list: its label is the row text, and the
 * spending-overview, sign-date and original-text fields return null.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.account.model.PaymentResource

import java.util.Date

class FuturePaymentListItem : FuturePayment<PaymentResource>(), AccountTransaction {
    var label: String? = null

    override fun getText(): String? = label

    /**
     * The !! throws a NullPointerException when paymentDate or its converted date is null, so each
     * list item needs a payment date.
     */
    override fun getDate(): Date = paymentDate?.toDate()!!

    override fun getOriginalText(): String? = null

    override fun getSignDate(): Date? = null

    override fun getSpendingOverviewCategoryLabel(): String? = null

    override fun getSpendingOverviewIcon(): Icon? = null

    override fun getSpendingOverviewSubCategoryLabel(): String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
