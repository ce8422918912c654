/*
 * Request body for moving a transaction to another subcategory.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel

class ReCategorizationRequest : RestApiModel {

    var transactionEntityKey: Any? = null

    var subCategoryEntityKey: Any? = null
        private set

    /**
     * Stores both ids in an EntityKey as strings, e.g. (3, 12) gives categoryId "3" and
     * subCategoryId "12"; this is the only public way to set the key.
     */
    fun setSubCategoryEntityKey(categoryId: Int, subCategoryId: Int) {
        subCategoryEntityKey = EntityKey().apply {
            put("categoryId", categoryId.toString())
            put("subCategoryId", subCategoryId.toString())
        }
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
