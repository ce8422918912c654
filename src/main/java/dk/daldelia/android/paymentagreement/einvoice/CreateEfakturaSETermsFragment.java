package dk.daldelia.android.paymentagreement.einvoice;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.service.EInvoiceService;

/***************************************************************************************************
 * CreateEfakturaSETermsFragment
 *==================================================================================================
 * Fragment that displays the terms and conditions for E facturaSE.
 * User is prompted to accept. If the user accepts then we call signupEinvoiceSE.
 * If the signup fails then the terms are treated as declined.
 *
 */
public class CreateEfakturaSETermsFragment extends AbstractTaskFragment {

    private Callback listener;

    public static CreateEfakturaSETermsFragment newInstance() {
        return new CreateEfakturaSETermsFragment();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.create_efaktura_se_terms_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button button = (Button) getView().findViewById(R.id.signupAcceptTermsButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                termsAccepted();
            }
        });

        WebView termsTextView = (WebView) findViewById(R.id.signupTermsWebView);
        termsTextView.loadData(getString(R.string.payment_agreements_efakturaSE_signup_terms_label), "text/html", "UTF-8");
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the fragment resumes during a signup request, the progress indicator is shown
        // again.
        if (isRunning()) {
            showProgressIndicator();
        }
    }

    /**
     * Sign the user up for E-facturaSE.
     */
    private void termsAccepted() {
        // Prevents a double signup request from repeated button taps.
        if (isRunning()) {
            return;
        }
        runAndShowProgressIndicator();

        EInvoiceService.signupEinvoiceSE(new AbstractTransactionResponseListener(this) {
            // Set only by success; any error path leaves it false so done reports the terms as
            // declined.
            boolean success = false;

            @Override
            public void success(final StatusMessage statusMessage) {
                success = true;
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                stopped();
                // done runs after success or failure, so the host is told exactly one outcome.
                if (success) {
                    listener.termsAccepted();
                } else {
                    listener.termsDeclined();
                }
            }
        });
    }

    /** The Callback. */
    public interface Callback {

        /**
         * Callback for informing the container activity that the e-facturaSE wil be created.
         */
        void termsAccepted();

        /**
         * Callback for informing the container activity that the e-facturaSE wil NOT be created.
         */
        void termsDeclined();
    }
}
