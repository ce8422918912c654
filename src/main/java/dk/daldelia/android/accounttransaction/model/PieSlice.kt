/*
 * Describes one pie chart slice: an integer percentage, its display label, and outer and inner
 * color strings.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.RestApiModel

class PieSlice : RestApiModel {

    var percentage: Int = 0

    var percentageLabel: String? = null

    var outerColor: String? = null

    var innerColor: String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
