/*
 * Response to a recategorization, carrying the resulting subcategory id, 0 when absent.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.RestApiModel

class ReCategorizationResponse : RestApiModel {
    var subCategoryId: Int = 0

    companion object {
        private const val serialVersionUID = 1L
    }
}
