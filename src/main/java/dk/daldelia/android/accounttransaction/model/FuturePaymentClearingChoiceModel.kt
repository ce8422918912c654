/*
 * Holds the isStraks and isSameDay flags, both defaulting to false.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.RestApiModel

class FuturePaymentClearingChoiceModel : RestApiModel {
	var isStraks = false
	var isSameDay = false
}
