/*
 * Shows the service conditions, checks that Google Play services is usable, and asks the host to
 * run attestation. The proceed button stays hidden until the host reports success through
 * setStateProceed. Three view states, preparing, proceed and retry, are switched by toggling
 * visibility. A 15-second timer, restarted with each request, falls back to retry if no result
 * arrives, and retry rebuilds the view and asks again. The hosting activity must implement
 * Callback.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.login.R;

/*
 * User is presented with the conditions for this service. Google API's is called and after this user can proceed.
 */
public class EnableAppConditionsFragment extends AbstractTaskFragment {

    /**
     * Used as both the total time and the tick interval, so the timer effectively only matters
     * through onFinish.
     */
    private static final int COUNTDOWN_MILLIS_BEFORE_RETRY = 15000;

    private static final String TAG = "EnableAppConditionsFragment";

    private Callback mCallback;

    private ProgressBar mProgressBarPreparing;
    private TextView mTextViewPreparing;

    private Button mProceedButton;
    private Button mRetryButton;

    private CountDownTimer mCountDownTimer;

    public static EnableAppConditionsFragment newInstance() {
        EnableAppConditionsFragment resultFragment = new EnableAppConditionsFragment();
        // An empty Bundle means getArguments never returns null for this fragment.
        resultFragment.setArguments(new Bundle()); // no arguments necessary
        return resultFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enable_app_conditions_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgressBarPreparing = (ProgressBar) findViewById(R.id.progressBarPreparing);
        mTextViewPreparing = (TextView) findViewById(R.id.textViewPreparing);
        mProceedButton = (Button) findViewById(R.id.proceedButton);
        mRetryButton = (Button) findViewById(R.id.retryButton);
        // set data for views and start request
        setupConditionsView();
        // Runs after setupConditionsView so the timer already exists when initAttestation restarts
        // it.
        initAttestation();
    }

    private void setupConditionsView() {
        setStatePreparing();
        TextView conditionsTextView = (TextView) findViewById(R.id.conditionsTextView);
        conditionsTextView.setText(Html.fromHtml(getString(R.string.login_enableApp_conditions_label)));
        setupProceedButton();
        setupRetryButton();
        setupRetryCountDownTimer();
    }

    private void setStatePreparing() {
        if (mProgressBarPreparing != null) {
            mProgressBarPreparing.setVisibility(View.VISIBLE);
        }
        if (mTextViewPreparing != null) {
            mTextViewPreparing.setVisibility(View.VISIBLE);
        }
        if (mProceedButton != null) {
            mProceedButton.setVisibility(View.GONE);
        }
        if (mRetryButton != null) {
            mRetryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels the timer so it cannot later flip a successful screen to retry; relies on
     * setupConditionsView having created it.
     */
    protected void setStateProceed() {
        mCountDownTimer.cancel();
        if (mProgressBarPreparing != null) {
            mProgressBarPreparing.setVisibility(View.GONE);
        }
        if (mTextViewPreparing != null) {
            mTextViewPreparing.setVisibility(View.GONE);
        }
        if (mProceedButton != null) {
            mProceedButton.setVisibility(View.VISIBLE);
        }
        if (mRetryButton != null) {
            mRetryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the timer running; if it fires later, it just sets this same state again.
     */
    protected void setStateRetry() {
        if (mProgressBarPreparing != null) {
            mProgressBarPreparing.setVisibility(View.GONE);
        }
        if (mTextViewPreparing != null) {
            mTextViewPreparing.setVisibility(View.GONE);
        }
        if (mProceedButton != null) {
            mProceedButton.setVisibility(View.GONE);
        }
        if (mRetryButton != null) {
            mRetryButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupProceedButton() {
        Button nextButton = (Button) findViewById(R.id.proceedButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reached only once the proceed button has been made visible by setStateProceed.
                mCallback.onConditionsAccepted();
            }
        });
    }

    private void setupRetryButton() {
        Button retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setupConditionsView shows preparing again and recreates the timer, and
                // initAttestation then starts it and requests attestation anew.
                setupConditionsView();
                initAttestation();
            }
        });
    }

    private void setupRetryCountDownTimer() {
        // Each call cancels the old timer before making a new one, so only the newest can fire.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = new CountDownTimer(COUNTDOWN_MILLIS_BEFORE_RETRY, COUNTDOWN_MILLIS_BEFORE_RETRY) {
            @Override
            public void onTick(long millisUntilFinished) {
                // we have only one tick, so here we do nothing
            }

            @Override
            public void onFinish() {
                // No success within 15 s means the user is offered retry. Example: a request at
                // t=0 with no reply by t=15000 ms shows the retry button.
                setStateRetry();
            }
        };
    }

    private void initAttestation() {
        // restart the timer
        if (mCountDownTimer != null) {
            // cancel followed by start restarts the full 15 s, even if an earlier countdown was
            // half done.
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }

        // Any code other than SUCCESS, not only an outdated version, leads to the update alert.
        final int codeGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (codeGooglePlayServices == ConnectionResult.SUCCESS) {
            // correct version of google play services available. start attestation
            mCallback.onRequestAttestation();
        } else {
            // GooglePlayServices must be updated, we'll inform the Activity
            mCallback.onGoogleServicesUpdateRequired();
            // Retry is shown right away so the user can try again after updating, without waiting
            // for the timer.
            setStateRetry();
        }
    }

    /**
     * Implemented by the hosting activity, which onAttach casts to this type.
     */
    public interface Callback {
        void onGoogleServicesUpdateRequired();

        void onConditionsAccepted();

        void onRequestAttestation();
    }
}
