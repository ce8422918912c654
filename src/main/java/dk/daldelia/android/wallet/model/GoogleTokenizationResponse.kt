/*
 * Holds six nullable strings plus an optional nested UserAddress; the data class compares and
 * copies all seven properties.
 */
package dk.daldelia.android.wallet.model

import dk.daldelia.android.model.RestApiModel

data class GoogleTokenizationResponse(
    var cardId: String?,
    var opc: String?,
    var cardNetwork: String?,
    var tokenServiceProvider: String?,
    var displayName: String?,
    var lastDigits: String?,
    var userAddress: UserAddress?
) : RestApiModel
