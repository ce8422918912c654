/*
 * Holds a deposit content payload built from named JSON fields: title and label text, total market
 * value and trade amount, summary label-value rows, and a list of DepositContent entries.
 */
package dk.daldelia.android.deposit.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.LabelValuePair
import dk.daldelia.android.model.RestApiModel
import java.util.ArrayList

class DepositContentContainer @JsonCreator constructor(
    @param:JsonProperty("title") val title: String,
    @param:JsonProperty("label") val label: String,
    @param:JsonProperty("totalMarketValue") val totalMarketValue: Amount,
    @param:JsonProperty("tradeAmount") val tradeAmount: Amount,
    @param:JsonProperty("labelValuePairs") val labelValuePairs: ArrayList<LabelValuePair>,
    @param:JsonProperty("depositContent") val depositContent: ArrayList<DepositContent>
) : RestApiModel {
    companion object {
        private const val serialVersionUID = 1L
    }
}
