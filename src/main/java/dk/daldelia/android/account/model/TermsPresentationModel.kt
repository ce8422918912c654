/*
 * Holds a header text and an optional list of terms context models, both starting as null.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

import java.util.ArrayList

class TermsPresentationModel : RestApiModel {
	var headerText: String? = null
	var accountTermsContextModels: ArrayList<TermsContextModel>? = null

	companion object {
		private const val serialVersionUID = 1L
	}
}
