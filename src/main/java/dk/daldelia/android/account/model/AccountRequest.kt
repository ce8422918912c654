/*
 * Request model holding one account id, which the constructor requires.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

class AccountRequest(val accountId: String) : RestApiModel {

    companion object {
        private const val serialVersionUID = 1L
    }
}
