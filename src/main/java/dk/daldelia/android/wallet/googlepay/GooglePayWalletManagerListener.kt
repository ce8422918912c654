/*
 * Callbacks through which GooglePayWalletManager reports wallet lookups, token status, wallet data
 * changes, errors and connection failures.
 */
package dk.daldelia.android.wallet.googlepay

interface GooglePayWalletManagerListener {

    fun onActiveWallet(walletId: String?, stableHardwareId: String?)

    fun onApiUnavailable()

    fun onNoActiveWallet()

    fun onTokenStatus(tokenReferenceId: String?, tokenStatus: Int, isDefaultCardInWallet: Boolean)

    fun onWalletError()

    fun onWalletDataChanged()

    fun onGoogleApiClientConnectionFailure()

}
