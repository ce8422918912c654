/*
 * Top-level spending overview: the perspectives, which interval index is the default, interval
 * picker actions and an optional survey link.
 */
package dk.daldelia.android.accounttransaction.model

import dk.daldelia.android.model.RestApiModel

class SpendingOverview : RestApiModel {

    var perspectives: Array<Perspective> = arrayOf()

    var indexOfDefaultInterval: Int = 0

    var intervalPickerActions: Array<IntervalPickerAction> = arrayOf()
    var surveyLink: String? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
