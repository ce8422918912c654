/*
 * Picks a card drawable resource id from a card's primary brand, secondary brand and type. Visa
 * cards go to a helper that checks the secondary brand for the combined Visa icons. Any other
 * brand falls back to the type's own drawable, then to a generic unknown drawable.
 */
package dk.daldelia.android.wallet.util

import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.model.CardBrand
import dk.daldelia.android.wallet.model.CardType

object CardIconMapper {
    @JvmStatic
    fun getCardIconResId(cardType: CardType?, primaryBrand: CardBrand?, secondaryBrand: CardBrand?): Int {
        // A null primaryBrand takes the else branch. There it uses cardType.cardResId, or
        // blockcard_unknown when cardType is null too.
        return when (primaryBrand) {
            CardBrand.DANKORT -> R.drawable.blockcard_dankort
            CardBrand.VISA -> getVisa(cardType, primaryBrand, secondaryBrand)
            CardBrand.MAESTRO -> R.drawable.blockcard_offline_maestro
            CardBrand.MASTER_CARD -> R.drawable.blockcard_mastercard
            else -> cardType?.cardResId ?: R.drawable.blockcard_unknown
        }
    }

    private fun getVisa(cardType: CardType?, primaryBrand: CardBrand?, secondaryBrand: CardBrand?): Int {
        // Dankort is checked before BankAxept. Any other secondary brand, including null, ends
        // with the plain Visa drawable.
        return if (primaryBrand == CardBrand.VISA && secondaryBrand == CardBrand.DANKORT) {
            R.drawable.blockcard_visa_dankort
        } else if (primaryBrand == CardBrand.VISA && secondaryBrand == CardBrand.BANK_AXEPT) {
            R.drawable.blockcard_visa_bankaxept
        } else if (cardType === CardType.VISA_ELECTRON) {
            R.drawable.blockcard_visa
        } else R.drawable.blockcard_visa
    }
}
