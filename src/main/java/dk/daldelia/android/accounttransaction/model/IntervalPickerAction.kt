/*
 * Pairs a label with a typed EntityKey for an interval picker option; both fields start null.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel

class IntervalPickerAction : RestApiModel {
	var entityKey: EntityKey? = null
	var label: String? = null

	companion object {
		private const val serialVersionUID = 1L
	}
}
