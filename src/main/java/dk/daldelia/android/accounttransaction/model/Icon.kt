package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * A category icon: name is the drawable's name, color a hex colour without '#'.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Icon : RestApiModel {
    /**
     * Both stay null when the server omits them; unknown JSON fields are ignored.
     */
    var name: String? = null
    var color: String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
