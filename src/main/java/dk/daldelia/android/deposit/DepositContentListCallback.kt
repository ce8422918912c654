package dk.daldelia.android.deposit

/**
 * Host of deposit pages: told whether the current page has a deposit to show info for.
 */
interface DepositContentListCallback {
    /**
     * visible is true when the current page's deposit has loaded.
     */
    fun currentDepositLoaded(visible: Boolean)
}
