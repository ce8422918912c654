package dk.daldelia.android.deposit

import dk.daldelia.android.deposit.model.DepositContentContainer

/**
 * A deposit page that can tell its host which deposit it shows (null while none is loaded).
 */
interface DepositContentInterface {
    /**
     * Null means the page has no deposit to offer info for yet.
     */
    val currentDeposit: DepositContentContainer?
}
