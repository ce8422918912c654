package dk.daldelia.android.account.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * Response of AccountService.getBankName: the name the server holds for the given id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class BankInfo : RestApiModel {
    /**
     * Stays null when the server omits it; unknown JSON fields are ignored.
     */
    var name: String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
