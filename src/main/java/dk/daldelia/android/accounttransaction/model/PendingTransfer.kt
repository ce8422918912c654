/*
 * Holds an account's future payments and their total amount as bound from JSON. Both fields stay
 * null when the response omits them, and unknown properties are skipped.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.RestApiModel

/**
 * The future payments of an account and their total.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PendingTransfer : RestApiModel {
    var payments: Array<FuturePaymentListItem>? = null
    var amountTotal: Amount? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
