/*
 * Callback contract for reporting that a card has finished enrolling into the wallet.
 */
package dk.daldelia.android.wallet.googlepay

interface GooglePayPushTokenizeListener {

    fun creditCardEnrolledToGooglePayWallet()

}
