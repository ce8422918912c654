/*
 * Holds a credit card's details as a REST model: its type, status, dates, holder and linked
 * account. It also maps the card type to a block-card drawable through imageResource, which JSON
 * serialization skips.
 */
package dk.daldelia.android.wallet.model

import com.fasterxml.jackson.annotation.JsonIgnore

import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.model.RestApiModel
import dk.daldelia.android.wallet.R

import org.joda.time.LocalDate

/**
 * Model representing credit card.
 */
class CreditCard : RestApiModel {

    var entityKey: Map<String, Any>? = null
    var creditcardType: CardType? = null
    var creditcardTypeName: String? = null
    var creditcardStatus: String? = null
    var statusEffectiveDate: LocalDate? = null
    var creditcardNumber: String? = null
    var cardHolderName: String? = null
    var attachedAccount: AccountImpl? = null
    var endDate: LocalDate? = null
    var creditcardStatusType: CardStatusType? = null

    /**
     * Get imageResource.
     */
    @get:JsonIgnore
    val imageResource: Int
        get() = when (creditcardType) {
            // Dankort and Visa/Dankort share the Dankort image; a null or unlisted type falls
            // through to the unknown image.
            CardType.DANKORT, CardType.VISA_DANKORT -> R.drawable.blockcard_dankort
            // All four Visa variants on these two lines map to the same Visa image.
            CardType.VISA_DEBET_NO, CardType.VISACLASSIC -> R.drawable.blockcard_visa
            CardType.VISA_ELECTRON, CardType.VISA_ELECTRON_NO -> R.drawable.blockcard_visa
            CardType.DEBETCARD, CardType.MASTERCARD -> R.drawable.blockcard_mastercard
            else -> R.drawable.blockcard_unknown
        }

    companion object {

        /** UID for serialization.  */
        private const val serialVersionUID = 1L
    }
}
