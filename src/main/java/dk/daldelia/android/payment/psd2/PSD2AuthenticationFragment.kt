/*
 * Runs the PSD2 authentication screen. It starts authentication through a Koin-provided view model
 * and redraws itself whenever the view model's screenState changes. Close and back both send a
 * cancel to the view model with the SSN from the arguments and the host's AppCloseInterface. Retry
 * and view creation each call callAuthenticated. The success button goes straight to the host's
 * onAppClose. The host must implement AppCloseInterface, because onAttach casts it.
 */
package dk.daldelia.android.payment.psd2

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Observer
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.integration.ActivityProvider
import dk.daldelia.android.payment.R
import dk.daldelia.android.payment.psd2.Psd2AuthenticationViewModel.ScreenState
import dk.daldelia.android.payment.psd2.model.NetworkStatus
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class PSD2AuthenticationFragment : AbstractTaskFragment() {
    private val authenticationViewModel by viewModel<Psd2AuthenticationViewModel>()
    private lateinit var statusHeaderTextView: TextView
    private lateinit var completedTextView: TextView
    private lateinit var closeButton: Button
    private lateinit var retryButton: Button
    private lateinit var successCloseButton: Button
    /**
     * Stays null until onAttach, so a click before attach is ignored by the safe calls.
     */
    private var appCloseInterface: AppCloseInterface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.psd2_authentication, container, false)
        statusHeaderTextView = rootView.findViewById(R.id.statusHeaderTextView)
        completedTextView = rootView.findViewById(R.id.completedTextView)
        successCloseButton = rootView.findViewById(R.id.button_success_close)
        // After success the host closes at once, with no cancel sent to the view model.
        successCloseButton.setOnClickListener { appCloseInterface?.onAppClose() }
        closeButton = rootView.findViewById(R.id.button_close)
        closeButton.setOnClickListener {
            authenticationViewModel.cancelAuthentication(
                this@PSD2AuthenticationFragment,
                arguments?.getString(Constants.SSN),
                appCloseInterface
            )
        }
        retryButton = rootView.findViewById(R.id.button_retry)
        retryButton.setOnClickListener {
            authenticationViewModel.callAuthenticated(
                this@PSD2AuthenticationFragment,
                isRunning
            )
        }
        // Enabled from the start, so back never pops this screen directly and always goes through
        // cancelAuthentication, just as the close button does.
        val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                authenticationViewModel.cancelAuthentication(
                    this@PSD2AuthenticationFragment,
                    arguments?.getString(Constants.SSN),
                    appCloseInterface
                )
            }
        }
        // The callback is bound to the view lifecycle, so it is removed when the view is destroyed
        // and added again on the next onCreateView.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)
        // Updates stop when the view is destroyed, which keeps the lateinit views in use only
        // while they are valid.
        authenticationViewModel.screenState.observe(viewLifecycleOwner, ScreenStateObserver())
        // Runs on every view creation, so authentication is requested again after recreation as
        // well.
        authenticationViewModel.callAuthenticated(this@PSD2AuthenticationFragment, isRunning)

        return rootView
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the host does not implement AppCloseInterface. Both PSD2
        // activities do.
        appCloseInterface = activity as AppCloseInterface
    }

    /**
     * INVISIBLE hides the buttons but keeps their space in the layout.
     */
    private fun showSuccessUI() {
        stopAndHideProgressIndicator()
        statusHeaderTextView.setText(R.string.payment_psd2_authentication_success_label)
        statusHeaderTextView.visibility = View.VISIBLE
        completedTextView.visibility = View.VISIBLE
        successCloseButton.visibility = View.VISIBLE
        closeButton.visibility = View.INVISIBLE
        retryButton.visibility = View.INVISIBLE
    }

    private fun showErrorUI() {
        stopAndHideProgressIndicator()
        statusHeaderTextView.setText(R.string.payment_psd2_authentication_error_label)
        statusHeaderTextView.visibility = View.VISIBLE
        completedTextView.visibility = View.VISIBLE
        successCloseButton.visibility = View.INVISIBLE
        closeButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    /**
     * Only the header and progress change here, so the buttons and completed text keep the
     * visibility set by the last success or error state.
     */
    private fun showRunningUI() {
        runAndShowProgressIndicator()
        statusHeaderTextView.setText(R.string.payment_psd2_authentication_label)
        statusHeaderTextView.visibility = View.VISIBLE
    }

    inner class ScreenStateObserver : Observer<ScreenState> {
        /**
         * A null state and any status other than Success or Running both fall through to the error
         * UI.
         */
        override fun onChanged(screenState: ScreenState?) {
            val networkStatus = screenState?.networkStatus

            when (networkStatus) {
                NetworkStatus.Success -> showSuccessUI()
                NetworkStatus.Running -> showRunningUI()
                else -> showErrorUI()
            }
        }
    }

    companion object {

        /**
         * The SSN goes into the arguments, so it survives recreation and is read back by the close
         * and back handlers.
         */
        fun newInstance(ssn: String?) =
            PSD2AuthenticationFragment().apply {
                arguments = Bundle().apply {
                    putString(Constants.SSN, ssn)
                }
            }
    }
}
