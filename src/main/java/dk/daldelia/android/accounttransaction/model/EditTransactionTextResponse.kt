/*
 * Response to a text edit, carrying the updated transaction details and the list transaction; both
 * may be null.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.RestApiModel

class EditTransactionTextResponse : RestApiModel {
	var details: TransactionDetailsImpl? = null
	var transaction: TransactionImpl? = null

	companion object {
		private const val serialVersionUID = 1L
	}
}
