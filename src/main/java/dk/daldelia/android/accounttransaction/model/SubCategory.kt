/*
 * Holds the data shown for one sub-category of spending: category id, label, icon, amount,
 * barometer and the key for its movements. Jackson skips any unknown JSON properties.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel

/**
 * A sub-category of a spending category; entityKey selects its movements.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class SubCategory : RestApiModel {
    var categoryId = 0
    var label: String? = null
    var icon: Icon? = null
    var amount: Amount? = null
    var barometer: Barometer? = null
    var entityKey: EntityKey? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
