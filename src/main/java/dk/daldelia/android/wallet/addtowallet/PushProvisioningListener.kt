/*
 * Lets EnrollableCardAdapter hand a tapped card's item to its host for provisioning.
 */
package dk.daldelia.android.wallet.addtowallet

interface PushProvisioningListener {
    fun startPushProvisioning(walletItem: AddToWalletItem)
}
