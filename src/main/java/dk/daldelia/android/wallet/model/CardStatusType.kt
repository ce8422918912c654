/*
 * Lists the status values a wallet card can have, covering ordering, production, blocking,
 * cancellation and virtual-card states.
 */
package dk.daldelia.android.wallet.model

/**
 * Enum status types for wallet card.
 *
 */
enum class CardStatusType {
    ISSUED,
    DELETED,
    BLOCKED,
    ORDER_FAILED,
    ORDERED,
    LIMIT_BLOCKED,
    AWAITING_COMMON_PIN,
    PRODUCED,
    RECEIVED,
    AUTO_REORDERED,
    ORDER_CANCELLED,
    CANCELLED,
    VIRTUAL_ACTIVE,
    VIRTUAL_WAIT,
    VIRTUAL_DELETED
}
