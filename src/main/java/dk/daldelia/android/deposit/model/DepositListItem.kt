/*
 * One row of the deposits list as read from JSON, with primary text, optional secondary text, an
 * EntityKey, and a group flag.
 */
package dk.daldelia.android.deposit.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.RestApiModel

/**
 * The JSON key group maps to isGroup; only secondaryLabel is nullable.
 */
class DepositListItem @JsonCreator constructor(
    @param:JsonProperty("label") val label: String,
    @param:JsonProperty("secondaryLabel") val secondaryLabel: String?,
    @param:JsonProperty("group") val isGroup: Boolean,
    @param:JsonProperty("entityKey") val entityKey: EntityKey
) : RestApiModel {
    companion object {
        private const val serialVersionUID = 1L
    }
}
