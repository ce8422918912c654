/*
 * Runs the authentication call through PSD2Service and publishes its progress as ScreenState
 * LiveData. It also sends a cancel request that closes the app whatever the reply.
 * callAuthenticated does nothing while a call is running or after one has succeeded. Otherwise it
 * sets Running, then either Success with isCallCompleted true, or Error.
 */
package dk.daldelia.android.payment.psd2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.integration.ActivityProvider
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.payment.psd2.model.NetworkStatus
import dk.daldelia.android.payment.psd2.service.PSD2Service

class Psd2AuthenticationViewModel : ViewModel() {

    internal val mutableScreenState: MutableLiveData<ScreenState> = MutableLiveData()
    /**
     * A read-only view of mutableScreenState, so observers see every value the listeners post.
     */
    val screenState: LiveData<ScreenState> by lazy { mutableScreenState }

    fun callAuthenticated(activityProvider: ActivityProvider, isRunning: Boolean) {
        if (isRunning)
            return

        // Once a success has set isCallCompleted, any later call is ignored. After an Error the
        // flag is false, so a retry goes through. A null state, meaning no call has been made yet,
        // also passes.
        if (mutableScreenState.value?.isCallCompleted == true)
            return

        mutableScreenState.value = ScreenState(NetworkStatus.Running)

        PSD2Service.callAuthenticated(object : AbstractResponseListener<Void>(activityProvider) {
            override fun success(result: Void?) {
                mutableScreenState.value = ScreenState(NetworkStatus.Success, isCallCompleted = true)
            }

            override fun error(networkError: NetworkError?, result: Void?) {
                // The base listener's error handling runs before the state turns to Error, and
                // isCallCompleted stays false.
                super.error(networkError, result)
                mutableScreenState.value = ScreenState(NetworkStatus.Error)
            }
        })
    }

    fun cancelAuthentication(activityProvider: ActivityProvider, ssn: String?, appCloseInterface: AppCloseInterface?) {
        PSD2Service.cancelAuthentication(object : AbstractResponseListener<Void>(activityProvider) {
            override fun success(result: Void?) {
                appCloseInterface?.onAppClose()
            }

            override fun error(networkError: NetworkError?, result: Void?) {
                // The app is closed on error as on success, so the cancel outcome never changes
                // what the user sees next.
                appCloseInterface?.onAppClose()
            }
        }, ssn)
    }

    data class ScreenState(
            val networkStatus: NetworkStatus,
            val isCallCompleted: Boolean = false
    )
}
