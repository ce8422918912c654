/*
 * Shows the progress and result of a PSD2 payment signing, driven by the view model's screen
 * state. onCreateView binds the views, routes the buttons and back press to the view model,
 * subscribes ScreenStateObserver and starts approval with the "dataPayment" argument. The observer
 * maps each network status to one show method, and each of these sets the visibility of the
 * header, image, completion text and buttons. The host activity must implement AppCloseInterface,
 * captured in onAttach. newInstance stores the payment id that start and retry both read.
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
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.payment.R
import dk.daldelia.android.payment.psd2.model.NetworkStatus
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Android Fragment representing the PSD2 Payment UI.
 */
class PSD2PaymentFragment : AbstractTaskFragment() {

    /**
     * Resolved lazily through Koin on first use; being a ViewModel, its screenState outlives
     * recreation of the fragment's view.
     */
    private val paymentViewModel: Psd2PaymentViewModel by viewModel()

    /**
     * Set in onAttach; the safe calls on it mean close actions do nothing while it is null.
     */
    private var appCloseInterface: AppCloseInterface? = null

    /**
     * These views are bound in onCreateView, so no show method may run before that or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var statusImageView: AppCompatImageView
    private lateinit var statusHeaderTextView: TextView
    private lateinit var completedTextView: TextView
    private lateinit var successCloseButton: Button
    private lateinit var retryButton: Button
    private lateinit var closeButton: Button

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val fragmentView: View = inflater.inflate(R.layout.psd2_payment, container, false)
        // The arguments survive recreation, so "dataPayment" is always read from them.

        statusImageView = fragmentView.findViewById(R.id.statusImageView)
        statusHeaderTextView = fragmentView.findViewById(R.id.statusHeaderTextView)
        completedTextView = fragmentView.findViewById(R.id.completedTextView)
        successCloseButton = fragmentView.findViewById(R.id.button_success_close)
        // Closes through the activity directly, unlike the close button and back press, which go
        // through cancelSigning.
        successCloseButton.setOnClickListener {
            appCloseInterface?.onAppClose()
        }
        closeButton = fragmentView.findViewById(R.id.button_close)
        closeButton.setOnClickListener {
            paymentViewModel.cancelSigning(appCloseInterface)
        }
        retryButton = fragmentView.findViewById(R.id.button_retry)
        retryButton.setOnClickListener {
            // Resets the screen to the fetching state before approval restarts with the same
            // argument.
            showRetryUI()
            paymentViewModel.startApproval(this, isRunning, arguments?.getString("dataPayment"))
        }

        // Tied to viewLifecycleOwner so it is removed with the view; enabled from the start, so
        // back press cancels signing instead of popping the fragment.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    paymentViewModel.cancelSigning(appCloseInterface)
                }
            }
        )

        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so
        // recreation does not add duplicates. Approval is started on every onCreateView,
        // recreation included.
        paymentViewModel.screenState.observe(viewLifecycleOwner, ScreenStateObserver())
        paymentViewModel.startApproval(this, isRunning, arguments?.getString("dataPayment"))

        return fragmentView
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The nullable cast throws ClassCastException if the activity does not implement
        // AppCloseInterface.
        appCloseInterface = activity as AppCloseInterface?
    }

    private fun showSuccessUI() {
        stopAndHideProgressIndicator()

        statusHeaderTextView.visibility = View.VISIBLE
        statusHeaderTextView.text = getString(R.string.payment_psd2_signing_success_label)
        statusImageView.setImageDrawable(
            AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_check_circle_green_24dp
            )
        )
        statusImageView.visibility = View.VISIBLE
        completedTextView.visibility = View.VISIBLE
        successCloseButton.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the buttons' layout space, so the screen does not shift
        // between states.
        closeButton.visibility = View.INVISIBLE
        retryButton.visibility = View.INVISIBLE
    }


    /**
     * Only starts the indicator; every other view keeps whatever visibility the previous state
     * left.
     */
    private fun showRunningUI() {
        runAndShowProgressIndicator()
    }

    private fun showErrorUI() {
        stopAndHideProgressIndicator()

        statusHeaderTextView.visibility = View.VISIBLE
        statusHeaderTextView.text = getString(R.string.payment_psd2_signing_error_label)
        statusImageView.setImageDrawable(
            AppCompatResources.getDrawable(
                requireContext(),
                R.drawable.ic_cancel_red_24dp
            )
        )
        statusImageView.visibility = View.VISIBLE
        completedTextView.visibility = View.INVISIBLE
        successCloseButton.visibility = View.INVISIBLE
        closeButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    private fun showCancelUI() {
        stopAndHideProgressIndicator()

        statusHeaderTextView.visibility = View.VISIBLE
        statusHeaderTextView.text = getString(R.string.payment_psd2_signing_cancelled_label)
        statusImageView.setImageDrawable(
            AppCompatResources.getDrawable(requireContext(), R.drawable.ic_help_grey_24dp)
        )
        statusImageView.visibility = View.VISIBLE
        completedTextView.visibility = View.INVISIBLE
        successCloseButton.visibility = View.INVISIBLE
        closeButton.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
    }

    private fun showRetryUI() {
        // The indicator is hidden here too, so until a Running state arrives only the header text
        // shows.
        stopAndHideProgressIndicator()

        statusHeaderTextView.visibility = View.VISIBLE
        statusHeaderTextView.text = getString(R.string.payment_psd2_fetching_data_label)
        statusImageView.visibility = View.INVISIBLE
        completedTextView.visibility = View.INVISIBLE
        successCloseButton.visibility = View.INVISIBLE
        closeButton.visibility = View.INVISIBLE
        retryButton.visibility = View.INVISIBLE
    }

    inner class ScreenStateObserver : Observer<Psd2PaymentViewModel.ScreenState?> {
        override fun onChanged(screenState: Psd2PaymentViewModel.ScreenState?) {
            // A null state or any status not listed falls to the else branch; for example a null
            // screenState shows the error UI.
            when (screenState?.networkStatus) {
                NetworkStatus.Success -> showSuccessUI()
                NetworkStatus.Running -> showRunningUI()
                NetworkStatus.Error -> handleScreenError(screenState)
                else -> showErrorUI()
            }
        }

        private fun handleScreenError(screenState: Psd2PaymentViewModel.ScreenState) {
            // An Error status with isError false is treated as a cancellation: grey help icon,
            // with retry and close offered.
            if (screenState.isError) {
                showErrorUI()
            } else {
                showCancelUI()
            }
        }
    }

    companion object {
        fun newInstance(paymentId: String?): PSD2PaymentFragment {
            val fragment = PSD2PaymentFragment()
            val arguments = Bundle()
            // A null paymentId is stored as null and reads back as null in startApproval.
            arguments.putString("dataPayment", paymentId)
            fragment.arguments = arguments
            return fragment
        }
    }
}
