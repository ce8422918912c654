package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * A category a transaction can be moved to, with its sub-categories.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ReCategorizationCategory : RestApiModel {
    var id = 0
    var label: String? = null
    var icon: Icon? = null
    var isRecurringExpenses = false
    /**
     * Empty when the field is absent, so it can be iterated without a null check.
     */
    var subcategories: Array<ReCategorizationSubCategory> = emptyArray()

    companion object {
        private const val serialVersionUID = 1L
    }
}
