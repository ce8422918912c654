/*
 * Describes one group of deposits as read from JSON: its EntityKey, display label, and the group's
 * total market value and total trade amount.
 */
package dk.daldelia.android.deposit.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel

class DepositGroup @JsonCreator constructor(
    @param:JsonProperty("entityKey") val entityKey: EntityKey,
    @param:JsonProperty("label") val label: String,
    @param:JsonProperty("totalMarketValue") val totalMarketValue: Amount,
    @param:JsonProperty("totalTradeAmount") val totalTradeAmount: Amount
) : RestApiModel
