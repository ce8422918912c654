/*
 * Holds one spending perspective from a REST response: total amount, pie chart labels and
 * categories.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.RestApiModel

/**
 * Unknown JSON fields are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Perspective : RestApiModel {

    var amount: Amount? = null

    var pieChart: PieChart? = null

    var categories: Array<Category> = arrayOf()

    companion object {
        private const val serialVersionUID = 1L
    }
}
