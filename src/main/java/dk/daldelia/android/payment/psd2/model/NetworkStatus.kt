/*
 * A sealed set of three singleton states that a network call can be in.
 */
package dk.daldelia.android.payment.psd2.model

sealed class NetworkStatus {
    object Running : NetworkStatus()

    object Success : NetworkStatus()

    object Error : NetworkStatus()
}
