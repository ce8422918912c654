/*
 * Holds wallet, token, card reference and provider fields, all nullable and defaulting to null.
 */
package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * Unknown JSON keys are skipped rather than making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class WalletEnrollable(
    var walletId: String? = null,
    var tokenElementId: String? = null,
    var tokenBrand: String? = null,
    var cardReferenceId: String? = null,
    var walletProvider: String? = null
) : RestApiModel
