/*
 * Open detail form of a future payment that adds a heading label and a list of label/value rows.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.account.model.PaymentResource
import dk.daldelia.android.model.LabelValuePair

open class FuturePaymentDetails<T : PaymentResource> : FuturePayment<T>() {

	var label: String? = null
	var labelValuePair: List<LabelValuePair>? = null

	companion object {
		private const val serialVersionUID = 1L
	}
}
