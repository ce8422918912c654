package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * Model representing card actions in terms of wallets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CardActions(
        @JsonAlias("block")
        var isBlock: Boolean = false,

        @JsonAlias("unblock")
        var isUnblock: Boolean = false,

        @JsonAlias("delete")
        var isDelete: Boolean = false
) : RestApiModel
