/*
 * Holds one deposit entry built from JSON through its annotated constructor: a label, its market
 * value, and a nested DepositDetails object with further label-value rows.
 */
package dk.daldelia.android.deposit.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.RestApiModel

class DepositContent @JsonCreator constructor(
    @param:JsonProperty("label") val label: String,
    @param:JsonProperty("marketValue") val marketValue: Amount,
    @param:JsonProperty("depositDetailsModel") val depositDetailsModel: DepositDetails
) : RestApiModel {
    companion object {
        private const val serialVersionUID = 1L
    }
}
