/*
 * A labelled group of shared-agreement accounts; the account array defaults to empty, not null.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

class SharedAgreementGroup : RestApiModel {
    var label: String? = null
    var accountModelList: Array<SharedAgreementAccount> = emptyArray()

    companion object {
        private const val serialVersionUID = 1L
    }
}
