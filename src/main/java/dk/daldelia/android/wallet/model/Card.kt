package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.LabelValuePair
import dk.daldelia.android.model.RestApiModel

/**
 * Model for wallet card.
 *
 * @property id                         card's id.
 * @property isBlocked                  shows if card is blocked or not.
 * @property isUnblockedWithPhysicalCard checking if the blocked card is unblocked with its physical card.
 * @property cardNumber                 card's number.
 * @property secondaryBrand             card's additional brand: Dankort / Baxaet / etc.
 * @property primaryBrand               card's main brand: Visa / Mastercard: etc.
 * @property cardName                   card's name.
 * @property expiresDate                date of card's expires.
 * @property cardHolderName             card holder's name.
 * @property cardType                   card's type.
 * @property walletProvider             card's wallet: Samsung Pay / etc.
 * @property tokenBrand                 card's additional brand: Dankort / Baxaet.
 * @property tokenReferenceId           token of connected wallet (Samsung Pay / etc.).
 * @property cardStatusType             current type of the card status.
 * @property cardStatusLocalized        card's text status.
 * @property subtitle                   card's subtitle for the card list's item.
 * @property virtualCardNumber          card's primary account number.
 * @property reorderedDate              card's reordered date.
 * @property statusEffectiveDate        card status effective date.
 * @property blockedReason              reason of card blocking.
 * @property walletId                   wallet's id.
 * @property physicalCardId             physical card's id.
 * @property physicalCardType           physical card's type.
 * @property walletEnrollable           list of objects represented the wallets, to which the card can be attached.
 * @property labelValuePairs            contains data for screen "Card info".
 * @property actions                    object contained actions' properties for the card.
 * @property virtualCards               list of cards' objects represented virtual cards, empty if not set.
 * @property phoneNumberDefault         phone number for unblocking call.
 * @property phoneNumberDomestic        domestic phone number for unblocking call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class Card : RestApiModel {

    var id: String? = null
    /**
     * Defaults to false when the field is missing from the response, since unknown properties are
     * ignored and primitives keep their initial value.
     */
    var isBlocked: Boolean = false
    var isUnblockedWithPhysicalCard: Boolean = false
    var cardNumber: String? = null
    var secondaryBrand: CardBrand? = null
    var primaryBrand: CardBrand? = null
    var cardName: String? = null
    var expiresDate: Timestamp? = null
    var cardHolderName: String? = null
    var cardType: CardType? = null
    var walletProvider: String? = null
    var tokenBrand: String? = null
    var tokenReferenceId: String? = null
    var cardStatusType: CardStatusType? = null
    var cardStatusLocalized: String? = null
    var subtitle: String? = null
    var virtualCardNumber: String? = null
    var reorderedDate: Timestamp? = null
    var statusEffectiveDate: Timestamp? = null
    /**
     * Read together with isBlocked; the flag says whether the card is blocked, this field says by
     * whom.
     */
    var blockedReason: BlockedReason? = null
    var walletId: String? = null
    var physicalCardId: String? = null
    var physicalCardType: CardType? = null
    var walletEnrollable: List<WalletEnrollable>? = null
    /**
     * An ArrayList rather than a List, so callers that expect an ArrayList can use it without
     * converting.
     */
    var labelValuePairs: ArrayList<LabelValuePair>? = null
    var actions: CardActions? = null
    var phoneNumberDefault: String? = null
    var phoneNumberDomestic: String? = null

    /**
     * Holds the raw value, which may be null when the response has no virtual cards or the setter
     * receives null.
     */
    private var virtualCardsList: List<Card>? = null

    /**
     * Never returns null: an unset or null list reads back as a new empty list, so callers can
     * iterate without a null check.
     */
    var virtualCards: List<Card>
        get() = virtualCardsList ?: ArrayList()
        set(virtualCardsList) {
            // Stores the given list as is; a later read returns that same list, not a copy.
            this.virtualCardsList = virtualCardsList
        }
}
