/*
 * Request body for replacing a transaction's own text, naming the transaction by its entity key
 * map.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.RestApiModel

class EditTransactionTextRequest : RestApiModel {
	var entityKey: Map<String, Any>? = null
	var newOwnText: String? = null

	companion object {
		private const val serialVersionUID = 1L
	}
}
