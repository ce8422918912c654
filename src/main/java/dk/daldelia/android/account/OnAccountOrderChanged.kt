package dk.daldelia.android.account

/**
 * Notified when the order of the accounts has changed.
 */
interface OnAccountOrderChanged {
    /**
     * Called with no arguments, so listeners must read the new order from their own source.
     */
    fun accountOrderChanged()
}
