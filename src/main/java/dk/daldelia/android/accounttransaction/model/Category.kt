/*
 * A spending-overview category with icon, label, amount, sub-categories and chart data for a
 * barometer and a pie slice; unknown JSON fields are ignored.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.RestApiModel

@JsonIgnoreProperties(ignoreUnknown = true)
class Category : RestApiModel {
    var icon: Icon? = null
    var label: String? = null
    var categoryId = 0
    /**
     * Kept as a raw map of JSON values, not a typed key.
     */
    var entityKey: Map<String, Any>? = null
    var graphIndex = 0
    var subCategories: Array<SubCategory> = emptyArray()
    var amount: Amount? = null
    var barometer: Barometer? = null
    var pieSlice: PieSlice? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
