/*
 * Carries the details for one deposit entry, built from JSON by the annotated constructor;
 * DepositContent holds one of these under the JSON key depositDetailsModel.
 */
package dk.daldelia.android.deposit.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.LabelValuePair
import dk.daldelia.android.model.RestApiModel
import java.util.ArrayList

/**
 * Every field is a non-null Kotlin type, including the list of label-value rows.
 */
class DepositDetails @JsonCreator constructor(
    @param:JsonProperty("label") val label: String,
    @param:JsonProperty("marketValue") val marketValue: Amount,
    @param:JsonProperty("labelValuePairs") val labelValuePairs: ArrayList<LabelValuePair>
) : RestApiModel {
    companion object {
        private const val serialVersionUID = 1L
    }
}
