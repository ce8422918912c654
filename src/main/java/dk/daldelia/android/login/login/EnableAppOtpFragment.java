/*
 * Collects a four-digit one-time code typed on an on-screen numeric keyboard and uses it to
 * register the device. When the code is complete, a background task creates a key pair. The code,
 * device id, public key and attestation token are then sent to the login service. The hosting
 * activity must implement Callback. After a failed enable attempt it is asked for a fresh
 * attestation, and it answers through attestationRefreshed or attestationRefreshFailed. A request
 * button resends the code up to MAX_OTP_REQUESTS times, and each send is followed by a cooldown
 * animation that keeps the button disabled. The fields mOtp, mRequestCount and refreshAttestation
 * are shared by these paths.
 */
package dk.daldelia.android.login.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.enableapp.EnableAppKeystoreManager;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.service.LoginService;

public class EnableAppOtpFragment extends AbstractTaskFragment {

    private static final String TAG = EnableAppOtpFragment.class.getSimpleName();
    /**
     * Argument keys are prefixed with the class name; both are written in newInstance and read
     * back through getString.
     */
    private static final String DATA_ATTESTATION_TOKEN_RESULT = EnableAppOtpFragment.class.getName() + ".attestationTokenResult";
    private static final String DATA_PHONENUMBER = EnableAppOtpFragment.class.getName() + ".phoneNumber";
    private static final int OTP_LENGTH = 4;
    private static final int MAX_OTP_REQUESTS = 3;
    /**
     * Used as the cooldown animator's duration, so the progress bar empties over exactly this many
     * milliseconds.
     */
    private static final int OTP_MILLIS_BEFORE_RETRY = 20000; // 20 seconds
    private NumericKeyboard mKeyboard;
    private EditText mOtpEditText;
    private Button mRequestOtpButton;
    private TextView mOtpDescriptionView;
    /**
     * Set only by attestationRefreshed; once non-null it overrides the token passed in the
     * fragment arguments.
     */
    private String mAttestationTokenResult;
    private EnableAppKeystoreManager mEnableAppKeystoreManager;
    /**
     * Set to 1 in setupOtpView and pre-incremented on each resend click; it is passed with
     * MAX_OTP_REQUESTS to the button label and checked when a cooldown ends.
     */
    private int mRequestCount;
    View[] mButtons;
    /**
     * Set by reset() after a failed enable, so the next confirm asks the activity for a new
     * attestation instead of creating keys straight away.
     */
    private boolean refreshAttestation;
    private ProgressBar mProgressBar;
    /**
     * Kept in a field so onDestroy can cancel a cooldown that is still running.
     */
    private ObjectAnimator mProgressAnimator;

    public interface Callback {
        void onRequestAttestation();
        void onAppEnabled();
    }

    private Callback mCallback;
    private String mOtp;

    /**
     * @param attestationTokerResult the attestation token result used when enabling the app.
     * @param phoneNumber the phone number the OTP is sent to.
     * @return A new instance of fragment EnableAppOtpFragment.
     */
    public static EnableAppOtpFragment newInstance(String attestationTokerResult, String phoneNumber) {
        EnableAppOtpFragment fragment = new EnableAppOtpFragment();
        Bundle args = new Bundle();
        // The arguments must be attached before the two puts below, which write through
        // getArguments().
        fragment.setArguments(args);
        fragment.getArguments().putSerializable(DATA_ATTESTATION_TOKEN_RESULT, attestationTokerResult);
        fragment.getArguments().putSerializable(DATA_PHONENUMBER, phoneNumber);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement Callback.
        mCallback = (Callback) activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enable_app_otp_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before the view is set up; every PrepareAndEnableAppTask in this fragment
        // receives this instance.
        mEnableAppKeystoreManager = new EnableAppKeystoreManager();
        setupOtpView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The animator exists only after at least one resend has finished, so it is null if the
        // user never asked for a new code.
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
    }

    private void setupOtpView() {
        mOtp = "";
        mRequestCount = 1;
        mProgressBar = (ProgressBar) findViewById(R.id.otpRequestCooldownIndicator);

        mKeyboard = (NumericKeyboard) findViewById(R.id.numericKeyboard);
        mKeyboard.getSecondaryButton().setText(R.string.app_delete_action);

        mKeyboard.setVisibility(View.VISIBLE);
        mButtons = new View[] { mKeyboard };

        // PhoneNumberUtils.formatNumber returns null when it cannot format the number, so the
        // label below falls back to the raw number.
        String formattedPhoneNumber = PhoneNumberUtils.formatNumber(getPhoneNumber(),
                MobilebankApplication.getAppConfiguration().getCountry().getIsoCountryCode());

        mOtpDescriptionView = (TextView) findViewById(R.id.otpDescription);
        final Spanned otpDescription = Html.fromHtml(getString(
                R.string.login_enableApp_otp_description_label,
                formattedPhoneNumber == null ? getPhoneNumber() : formattedPhoneNumber));
        mOtpDescriptionView.setText(otpDescription);

        mRequestOtpButton = (Button) findViewById(R.id.requestOtp);
        mRequestOtpButton.setText(
                getString(R.string.login_enableApp_otp_request_action, mRequestCount, MAX_OTP_REQUESTS));
        // Each click clears the typed code and pre-increments the counter, so the label names the
        // send being made, for example 1 of 3 becomes 2 of 3.
        mRequestOtpButton.setOnClickListener((v) -> {
            resetOtpView();
            mRequestOtpButton.setText(
                    getString(R.string.login_enableApp_otp_request_action, ++mRequestCount, MAX_OTP_REQUESTS));
            requestNewOtp(getPhoneNumber());
        });

        mOtpEditText = (EditText) findViewById(R.id.otpFormatted);
        mOtpEditText.setHintTextColor(getResources().getColorStateList(dk.daldelia.android.R.drawable.numeric_input_hint_color));
        mOtpEditText.setTypeface(Typeface.MONOSPACE);
        // TYPE_NULL keeps the system keyboard hidden, so digits reach the field only through
        // NumericKeyboard.
        mOtpEditText.setInputType(InputType.TYPE_NULL); // disable default keyboard

        // focus NP input for cursor
        mOtpEditText.requestFocus();

        mKeyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            @Override
            public void onNumericPressed(int number, String popup, String secondaryPopup) {
                add(number);
            }

            @Override
            public void onNumericLongPressed(int number, String popup, String secondaryPopup) {
            }


            @Override
            public void onSecondaryPressed() {
                delete();
            }

            @Override
            public void onPrimaryPressed() {
                confirmOtpAndEnableApp();
            }

            @Override
            public void onSecondaryLongPressed() {
                deleteAll();
            }

            /**
             * Add number to the NP input and confirm the OTP
             * once its length is equal to {@link #OTP_LENGTH}.
             */
            private void add(final int number) {
                // Digits beyond OTP_LENGTH are ignored. The digit that completes the code submits
                // it, for example "123" plus 4 gives "1234" and confirms.
                if (mOtp.length() < OTP_LENGTH) {
                    mOtp += Integer.toString(number);

                    mOtpEditText.setText(mOtp);
                    updateButtonState();

                    if (mOtp.length() == OTP_LENGTH) {
                        confirmOtpAndEnableApp();
                    }
                }
            }

            /**
             * Delete last character in the NP input.
             */
            private void delete() {
                // mOtp must be non-empty here, because substring(0, -1) throws.
                mOtp = mOtp.substring(0, mOtp.length() - 1);
                mOtpEditText.setText(mOtp);
                updateButtonState();
            }

            /**
             * Delete all character in the NP input.
             */
            private void deleteAll() {
                mOtp = "";
                mOtpEditText.setText(mOtp);
                updateButtonState();
            }
        });
    }

    private void reset() {
        // Marks the attestation as stale and disables the app in the keystore, so the next confirm
        // goes through onRequestAttestation.
        refreshAttestation = true;
        EnableAppKeystoreManager.disableApp();
    }

    private void resetOtpView() {
        mOtp = "";
        mOtpEditText.setText("");
        updateButtonState();
        mOtpEditText.requestFocus();
    }

    private void updateButtonState() {
        // Delete and confirm are enabled only while at least one digit is typed.
        mKeyboard.getSecondaryButton().setEnabled(mOtp.length() > 0);
        mKeyboard.getPrimaryButton().setEnabled(mOtp.length() > 0);
    }

    private void confirmOtpAndEnableApp() {
        // Disabled to block a second submit. resetOtpView clears the code afterwards, and typing
        // re-enables it through updateButtonState.
        mKeyboard.getPrimaryButton().setEnabled(false);
        if (refreshAttestation) {
            // This dialog is closed either by attestationRefreshFailed or by enableApp's done
            // after attestationRefreshed resumes the flow.
            showProgressDialog(getString(R.string.login_enableApp_progress_label));
            mCallback.onRequestAttestation();
        } else {
            new PrepareAndEnableAppTask().execute(mEnableAppKeystoreManager);
        }
    }

    private void disableOtpRequestButton() {
        mRequestOtpButton.setTextColor(Color.GRAY);
        mRequestOtpButton.setEnabled(false);
    }

    private void enableOtpRequestButton() {
        mRequestOtpButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        mRequestOtpButton.setEnabled(true);
    }

    private void startOtpRetryCooldown() {
        // Animates the bar's progress from its maximum down to 0, moving linearly over
        // OTP_MILLIS_BEFORE_RETRY.
        mProgressAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", mProgressBar.getMax(), 0);
        mProgressAnimator.setDuration(OTP_MILLIS_BEFORE_RETRY);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        mProgressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mProgressBar.setVisibility(View.VISIBLE);
                disableOtpRequestButton();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once the counter reaches the limit, the button stays disabled. For example,
                // after the third send 3 < 3 is false.
                if (mRequestCount < MAX_OTP_REQUESTS) {
                    enableOtpRequestButton();
                }
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}

        });
        mProgressAnimator.start();
    }



    /**
     * Verify the phone number and send an OTP to the phone.
     */
    private void requestNewOtp(final String phoneNumber) {
        // Returns early while another task of this fragment is marked running, so requests cannot
        // overlap.
        if (isRunning()) {
            return;
        }
        running();
        showProgressIndicator();

        LoginService.verifyPhoneNumberAndSendOtp(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void response) {
                DefaultToast.showLongToast(getString(R.string.login_enableApp_otp_sms_sent_label,
                        PhoneNumberUtils.formatNumber(getPhoneNumber(),
                                MobilebankApplication.getAppConfiguration().getCountry().getIsoCountryCode())));
            }

            @Override
            public void done() {
                super.done();
                stopAndHideProgressIndicator();
                // The cooldown starts in done, so it runs whether the send succeeded or failed.
                startOtpRetryCooldown();
            }
        }, phoneNumber, Build.MODEL);
    }

    /**
     * Verify the OTP and enable the app.
     */
    private void enableApp(final String phoneNumber,
                           final String password,
                           final String deviceName,
                           final String publicKeyString,
                           final String attestationTokerResult,
                           final String publicKeyAlgorithm) {
        if (isRunning()) {
            return;
        }
        running();
        showProgressDialog(getString(R.string.login_enableApp_progress_label));
        LoginService.enableApp(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void data) {
                // The keys are marked enabled locally only after the server accepts the request.
                mEnableAppKeystoreManager.enableApp();
                mCallback.onAppEnabled();
            }

            @Override
            public void error(NetworkError networkException, Void response) {
                // An error with no code takes the same path as the default branch.
                if (networkException.getErrorCode() != null) {
                    switch (networkException.getErrorCode()) {
                        // Only a toast is shown here, and reset() is not called, so the next
                        // attempt skips the attestation refresh and creates keys directly.
                        case FORBIDDEN:
                            DefaultToast.showLongToast(R.string.login_enableApp_otp_failed_label);
                            break;
                        // Resets the attestation and keystore state, then logs out and restarts
                        // the application.
                        case UNAUTHORIZED:
                            DefaultToast.showLongToast(R.string.login_enableApp_otp_failed_limit_label);
                            reset();
                            getMobilbankApplication().logoutAndRestart();
                            break;
                        default:
                            super.error(networkException, response);
                            DefaultToast.showLongToast(R.string.login_enableApp_failed_label);
                            reset();
                    }
                } else {
                    super.error(networkException, response);
                    DefaultToast.showLongToast(R.string.login_enableApp_failed_label);
                    reset();
                }
            }

            @Override
            public void apiException(RestApiException restApiException) {
                super.apiException(restApiException);
                DefaultToast.showLongToast(R.string.login_enableApp_failed_label);
                reset();
            }

            @Override
            public void done() {
                // done runs after every outcome. It clears the running flag, closes the dialog and
                // empties the typed code.
                super.done();
                stopped();
                cancelProgressDialog();
                resetOtpView();
            }
        }, phoneNumber, password, deviceName, publicKeyString, attestationTokerResult, publicKeyAlgorithm);
    }

    private String getAttestationTokenResult() {
        // A refreshed token, once set, takes priority over the one from the arguments.
        return mAttestationTokenResult == null ? getArguments().getString(DATA_ATTESTATION_TOKEN_RESULT) : mAttestationTokenResult;
    }

    private String getPhoneNumber() {
        return getArguments().getString(DATA_PHONENUMBER);
    }

    /**
     * Called by the activity after onRequestAttestation. It stores the token, clears the refresh
     * flag and restarts key creation and enabling.
     */
    protected void attestationRefreshed(String attestationTokerResult) {
        mAttestationTokenResult = attestationTokerResult;
        refreshAttestation = false;
        new PrepareAndEnableAppTask().execute(mEnableAppKeystoreManager);
    }

    /**
     * Closes the dialog opened in confirmOtpAndEnableApp, then logs out and restarts the
     * application.
     */
    protected void attestationRefreshFailed() {
        cancelProgressDialog();
        DefaultToast.showLongToast(R.string.login_enableApp_failed_attestation_label);
        getMobilbankApplication().logoutAndRestart();
    }

    /**
     * Creates the key pair off the main thread. onPreExecute and onPostExecute run on the main
     * thread and can touch views.
     */
    private class PrepareAndEnableAppTask extends AsyncTask<EnableAppKeystoreManager, Void, Void> {
        private EnableAppKeystoreManager enableAppKeystoreManager;

        @Override
        protected void onPreExecute()
        {
            showProgressDialog(getString(R.string.login_enableApp_progress_label));
        }

        @Override
        protected Void doInBackground(EnableAppKeystoreManager... enableAppKeystoreManagers)
        {
            // The manager is kept in a field so onPostExecute can read the public key that was
            // just created.
            enableAppKeystoreManager = enableAppKeystoreManagers[0];
            enableAppKeystoreManager.createKeyPair();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The typed code mOtp is sent as the password argument, together with the new public
            // key and its algorithm.
            enableApp(getPhoneNumber(), mOtp, MobilebankApplication.getDeviceId_2(),
                    enableAppKeystoreManager.getPublicKeyAsString(), getAttestationTokenResult(), enableAppKeystoreManager.getPublicKey().getAlgorithm());
        }
    }
}
