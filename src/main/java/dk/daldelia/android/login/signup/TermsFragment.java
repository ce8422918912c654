/*
 * Shows the terms for one agreement and lets the user accept them only after scrolling to the end.
 * The agreement number comes from the arguments set by newInstance. onActivityCreated wires the
 * accept button, then either fetches the terms through LoginService or reuses terms restored from
 * saved state. Acceptance goes to the host activity, which must implement Callback. The running
 * flag keeps the progress indicator visible across a resume while a fetch is in flight.
 */
package dk.daldelia.android.login.signup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.Terms;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.ui.ObservableScrollView;

/**
 * Fragment to accept terms before signing with agreement
 *
 */
public class TermsFragment extends AbstractTaskFragment {

    public interface Callback {
        void termsAccepted();
    }

    private static final String DATA_TERMS = TermsFragment.class.getName() + ".DATA_TERMS";
    private static final String ARGUMENT_AGREEMENT_NO = TermsFragment.class.getName()
            + ".ARGUMENT_AGREEMENT_NO";

    /**
     * Null until the fetch succeeds; it is kept in saved state so recreation does not fetch again.
     */
    private Terms terms;
    private Callback listener;
    /**
     * True from the start of the terms request until its done callback runs.
     */
    private boolean running;

    private ObservableScrollView scrollView;

    /**
     * @param agreementNo Agreement no to fetch the terms.
     */
    public static TermsFragment newInstance(String agreementNo) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_AGREEMENT_NO, agreementNo);
        TermsFragment fragment = new TermsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Callback.
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signup_terms, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String agreeementNo = null;
        if (getArguments() != null) {
            agreeementNo = getArguments().getString(ARGUMENT_AGREEMENT_NO);
        }
        // The fragment must be created through newInstance with a non-null agreement number;
        // otherwise it fails here rather than sending a request without one.
        if (agreeementNo == null) {
            throw new IllegalArgumentException("agreementNumber cannot be null!");
        }

        if (savedInstanceState != null) {
            terms = (Terms) savedInstanceState.getSerializable(DATA_TERMS);
        }

        final Button acceptButton = (Button) getView().findViewById(R.id.signupAcceptTermsButton);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                listener.termsAccepted();
            }
        });

        scrollView = (ObservableScrollView) getView().findViewById(
                R.id.signupTermsScrollView);

        // If the view already reports being at its end, no bottom-reached event will come, so the
        // button is enabled straight away.
        if (scrollView.isScrolledToEnd()) {
            acceptButton.setEnabled(true);
        } else {
            scrollView.setOnBottomReachedListener(new ObservableScrollView.OnBottomReachedListener() {
                @Override
                public void onBottomReached() {
                    acceptButton.setEnabled(true);
                    // Unregistering makes the listener act only on the first time the bottom is
                    // reached.
                    scrollView.unregisterOnBottomReachedListener();
                }
            });
        }
        // The terms are fetched only when none were restored; otherwise the restored text is shown
        // without a network call.
        if (terms == null) {
            getTerms(agreeementNo);
        } else {
            setupUI();
        }
    }

    private void getTerms(String agreementNumber) {
        showProgressIndicator();
        running = true;
        LoginService.getTermsMobileSignup(new AbstractResponseListener<Terms>(this) {

            @Override
            public void success(Terms result) {
                terms = result;
                setupUI();
            }

            @Override
            public void done() {
                // done clears the flag and hides the indicator, and onResume uses the flag to
                // decide whether to show the indicator again.
                running = false;
                hideProgressIndicator();
            }
        }, agreementNumber);
    }

    private void setupUI() {
        TextView termsTextView = (TextView) findViewById(R.id.signupTermsText);
        // If the result was null, the text view is left unchanged.
        if (terms != null) {
            termsTextView.setText(terms.getTerms());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the indicator again when the fragment resumes while the terms request is still
        // running.
        if (running) {
            showProgressIndicator();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current terms, which may still be null if the fetch has not finished; a null
        // value leads to a new fetch after recreation.
        outState.putSerializable(DATA_TERMS, terms);
    }

}
