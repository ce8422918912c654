/*
 * Request for the transactions of one subcategory within one interval, both identified by entity
 * keys that must be non-null.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel

class SpendingOverviewTransactionRequest(val intervalEntityKey: EntityKey,
                                         val subCategoryEntityKey: EntityKey) : RestApiModel {

    companion object {
        private const val serialVersionUID = 1L
    }
}
