package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

/**
 * The response from Rest API call for account terms.
 */
class AccountTerms : RestApiModel {

    var accountTermsPresentationModels: ArrayList<TermsPresentationModel>? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
