/*
 * Request that carries only the account id for a future-payment lookup.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.RestApiModel

class FuturePaymentRequest(var accountId: String) : RestApiModel {

	companion object {
		private const val serialVersionUID = 1L
	}
}
