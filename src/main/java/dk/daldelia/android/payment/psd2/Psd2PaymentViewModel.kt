/*
 * Runs the approval of one PSD2 payment through PSD2Service and publishes the outcome as
 * ScreenState LiveData. startApproval stores the paymentId in a Running state, and each callback
 * copies that state, so the id survives every change. The flag pair (isPaymentCompleted, isError)
 * is (true, false) on success, (false, true) on error, and (false, false) on cancel or an
 * unfinished call. Only success gets a Success status. cancelSigning reads the paymentId from the
 * current state, so it depends on startApproval having run first.
 */
package dk.daldelia.android.payment.psd2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.OtpListenerNotificationDomainState
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.integration.ActivityProvider
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.payment.psd2.model.NetworkStatus
import dk.daldelia.android.payment.psd2.service.PSD2Service
import dk.daldelia.android.task.SilentListener

class Psd2PaymentViewModel : ViewModel() {

    internal val mutableScreenState: MutableLiveData<ScreenState> = MutableLiveData()
    val screenState: LiveData<ScreenState> by lazy { mutableScreenState }

    /**
     * Only isRunning guards this call. There is no completed check, so calling again after a
     * success starts a new approval.
     */
    fun startApproval(activityProvider: ActivityProvider, isRunning: Boolean, paymentId: String?) {
        if (isRunning)
            return

        // This stored paymentId is the one later read by the success preference write and by
        // cancelSigning.
        mutableScreenState.value = ScreenState(NetworkStatus.Running, paymentId = paymentId)

        PSD2Service.approvePSD2(paymentId, object :
            AbstractTransactionResponseListener(activityProvider, OtpListenerNotificationDomainState.PSD2) {
            override fun success(result: StatusMessage) {
                // copy keeps the paymentId and overwrites only the outcome fields. Through ?. a
                // null state would stay null.
                mutableScreenState.value = mutableScreenState.value?.copy(
                        networkStatus = NetworkStatus.Success,
                        isPaymentCompleted = true,
                        isError = false
                )

                PreferenceUtils.editPreferences {
                    // The saved id comes from the state, which holds the value passed to
                    // startApproval.
                    it.putString(PreferenceUtils.PreferenceKeys.lastPsd2PaymentIdCompleted.name, mutableScreenState.value?.paymentId)
                }
            }

            override fun error(networkError: NetworkError, result: StatusMessage?) {
                mutableScreenState.value = mutableScreenState.value?.copy(
                        networkStatus = NetworkStatus.Error,
                        isPaymentCompleted = false,
                        isError = true
                )
            }

            override fun cancel() {
                super.cancel()
                // isError stays false here, so observers can tell a cancel from a failed call even
                // though both show Error.
                mutableScreenState.value = mutableScreenState.value?.copy(
                        networkStatus = NetworkStatus.Error,
                        isPaymentCompleted = false,
                        isError = false
                )
            }

            // A call that ends with neither completion nor error is shown as failed
            override fun done() {
                // Success and error each set one flag to true and skip this branch. So only a
                // cancel, or a Running state no callback changed, is turned into Error here.
                if (mutableScreenState.value?.isPaymentCompleted == false && mutableScreenState.value?.isError == false) {
                    mutableScreenState.value = mutableScreenState.value?.copy(
                            networkStatus = NetworkStatus.Error,
                            isPaymentCompleted = false,
                            isError = false
                    )
                }
            }
        })
    }

    fun cancelSigning(appCloseInterface: AppCloseInterface?) {
        // If startApproval never ran, the state is null and a null paymentId is sent.
        PSD2Service.cancelSigning(mutableScreenState.value?.paymentId, object : SilentListener<Void>() {
            // The app is closed whatever the outcome of the cancel request. A SilentListener has no
            // activity, so AbstractAsync reports every outcome through destroyed().
            override fun destroyed(result: Void?) {
                appCloseInterface?.onAppClose()
            }

            override fun done() {
                appCloseInterface?.onAppClose()
            }

            override fun error(networkError: NetworkError, result: Void?) {
                // A failed cancel request also closes the app.
                appCloseInterface?.onAppClose()
            }
        })
    }

    /**
     * paymentId defaults to an empty string, not null. Both flags default to false, the same pair
     * that done treats as unfinished.
     */
    data class ScreenState(
            val networkStatus: NetworkStatus,
            val paymentId: String? = "",
            val isPaymentCompleted: Boolean = false,
            val isError: Boolean = false
    )
}
