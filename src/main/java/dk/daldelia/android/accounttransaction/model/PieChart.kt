/*
 * Carries the two text labels, for perspective and interval, shown with a pie chart.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.RestApiModel

class PieChart : RestApiModel {

    var perspectiveLabel: String? = null

    var intervalLabel: String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
