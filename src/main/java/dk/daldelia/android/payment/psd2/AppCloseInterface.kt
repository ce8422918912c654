/*
 * Callback through which a fragment asks its hosting activity to end the flow.
 */
package dk.daldelia.android.payment.psd2

interface AppCloseInterface {
    fun onAppClose()
}
