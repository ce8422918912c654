package dk.daldelia.android.wallet.model

/**
 *
 * Represents a case if card is blocked
 * BLOCKED_BY_WALLET_USER - wallet user blocked his/her card in the wallet's application
 * BLOCKED_VIA_NETBANK - wallet user blocked his/her card in the netbank
 * PHYSICAL_CARD_BLOCKED - a virtual card has been blocked because of its physical card was blocked
 * UNKNOWN - the case if card isn't blocked
 */
enum class BlockedReason {
    BLOCKED_BY_WALLET_USER,
    BLOCKED_VIA_NETBANK,
    PHYSICAL_CARD_BLOCKED,
    /**
     * UNKNOWN stands for a card that is not blocked, so a blocked check cannot rely on
     * blockedReason being non-null.
     */
    UNKNOWN;
}
