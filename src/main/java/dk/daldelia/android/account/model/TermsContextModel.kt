/*
 * Holds one label and value line of an account's terms as bound from JSON. Jackson skips any
 * unknown properties in the response.
 */
package dk.daldelia.android.account.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.LabelValuePair
import dk.daldelia.android.model.RestApiModel

/**
 * One line of an account's terms.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class TermsContextModel : RestApiModel {
    var labelValuePair: LabelValuePair? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
