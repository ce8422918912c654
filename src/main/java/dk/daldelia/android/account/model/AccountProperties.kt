/*
 * Per-account capability flags deserialized from JSON, all false unless present. AccountImpl reads
 * them for its flag getters.
 */
package dk.daldelia.android.account.model

import com.fasterxml.jackson.annotation.JsonProperty

import dk.daldelia.android.model.RestApiModel

class AccountProperties : RestApiModel {

    var favorite: Boolean = false
    var canRename: Boolean = false
    var showAvailableAmount: Boolean = false
    var creditable: Boolean = false
    var debitable: Boolean = false
    var mayQuery: Boolean = false
    /**
     * The JSON key is spelled likvidityZone, while the Kotlin property is isLiquidityZone.
     */
    @JsonProperty("likvidityZone")
    var isLiquidityZone: Boolean = false
    var includedInSpending: Boolean = false
    var loan: Boolean = false

    companion object {
        private const val serialVersionUID = 1L
    }
}
