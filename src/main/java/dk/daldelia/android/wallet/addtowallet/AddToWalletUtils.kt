/*
 * Stateless helpers for the add-to-wallet checks: null-or-empty tests for enrollable and
 * virtual-card lists, a Google Pay provider test, and a match of a virtual card against the
 * device's Google Pay identifiers.
 */
package dk.daldelia.android.wallet.addtowallet

import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.WalletEnrollable

object AddToWalletUtils {
    @JvmStatic
    fun isWalletNotEmpty(walletEnrollables: List<WalletEnrollable>?): Boolean {
        return walletEnrollables != null && !walletEnrollables.isEmpty()
    }

    @JvmStatic
    fun isWalletEnrollableForGooglePay(
        walletEnrollable: WalletEnrollable?
    ): Boolean {
        // A null enrollable compares null with the string and yields false.
        return walletEnrollable?.walletProvider == "GOOGLEPAY"
    }

    @JvmStatic
    fun isCardAlreadyEnrolledForGooglePay(
        virtualCard: Card,
        googlePayActiveWalletId: String?,
        googlePayStableHardwareId: String?
    ): Boolean {
        val walletId = virtualCard.walletId
        if (walletId != null) {
            // Matching is by substring, so a walletId of "w-123-x" matches an active wallet id of
            // "123"; a null id never matches.
            val isActiveWalletIdMatching = googlePayActiveWalletId != null && walletId.contains(googlePayActiveWalletId)
            val isStableHardwareIdMatching = googlePayStableHardwareId != null && walletId.contains(googlePayStableHardwareId)

            if (isActiveWalletIdMatching || isStableHardwareIdMatching) {
                // Even with an id match, the card counts as enrolled only if its name is exactly
                // "Google Pay".
                return virtualCard.cardName == "Google Pay"
            }
        }
        return false
    }

    @JvmStatic
    fun cardHasNoVirtualCards(virtualCards: List<Card>?): Boolean {
        return virtualCards == null || virtualCards.isEmpty()
    }
}
