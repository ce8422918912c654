/*
 * Wraps a list of DepositGroup entries read from JSON, together with market value and trade amount
 * totals across all groups.
 */
package dk.daldelia.android.deposit.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.RestApiModel

/**
 * The label property is bound to the JSON key entityKey and is nullable, so a null value there is
 * accepted.
 */
class DepositGroupsContainer @JsonCreator constructor(
    @param:JsonProperty("entityKey") val label: String?,
    @param:JsonProperty("totalMarketValue") val totalMarketValue: Amount,
    @param:JsonProperty("totalTradeAmount") val totalTradeAmount: Amount,
    @param:JsonProperty("depositGroups") val depositGroups: MutableList<DepositGroup>
) : RestApiModel
