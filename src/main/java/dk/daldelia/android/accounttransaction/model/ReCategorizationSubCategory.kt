/*
 * A sub-category a transaction can be moved to, identified by its id and shown by its label.
 * Unknown JSON properties are skipped.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

@JsonIgnoreProperties(ignoreUnknown = true)
class ReCategorizationSubCategory : RestApiModel {
    var id = 0
    var label: String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
