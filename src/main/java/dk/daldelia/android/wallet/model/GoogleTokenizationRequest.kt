/*
 * Holds seven nullable, mutable string fields for a tokenization request; as a data class, its
 * equality and copy cover all seven.
 */
package dk.daldelia.android.wallet.model

import dk.daldelia.android.model.RestApiModel

data class GoogleTokenizationRequest(
    var cardId: String?,
    var walletId: String?,
    var tokenElementId: String?,
    var mobileIPAddress: String?,
    var mobileLocation: String?,
    var clientWalletAccountId: String?,
    var clientDeviceId: String?
) : RestApiModel
