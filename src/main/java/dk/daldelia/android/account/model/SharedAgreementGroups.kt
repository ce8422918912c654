/*
 * Wraps the list of shared-agreement groups, whose array defaults to empty rather than null.
 */
package dk.daldelia.android.account.model

import dk.daldelia.android.model.RestApiModel

class SharedAgreementGroups : RestApiModel {
    var sharedAgreementGroupList: Array<SharedAgreementGroup> = emptyArray()

    companion object {
        private const val serialVersionUID = 1L
    }
}
