/*
 * Request body that marks one account as included in or excluded from spending.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel

/**
 * The key serializes under the JSON name accountKey; unknown fields are ignored on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class RequestSpendingAccount(@field:JsonProperty("accountKey")
                             val entityKey: EntityKey,
                             val isIncludedInSpending: Boolean) : RestApiModel
