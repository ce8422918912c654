package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.RestApiModel

/**
 * Unknown JSON fields from the backend are ignored, so new server properties do not break
 * deserialization of this card.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class WalletVirtualCard(
    /** Entity key of the card.  */
    var entityKey: Map<String, Any>? = null,
    /** UI display name of the card.  */
    var cardName: String? = null,
    /** The type of the card  */
    var cardType: CardType? = null,
    /** True if the card is blocked.  */
    var isBlocked: Boolean = false,
    /** The virtual card number.  */
    var virtualCardNumber: String? = null,
    /** The portable device of the card.  */
    var portableDevice: String? = null
) : RestApiModel
