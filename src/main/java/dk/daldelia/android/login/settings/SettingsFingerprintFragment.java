/*
 * Runs the screen that turns on fingerprint login. While the screen is resumed, the keystore
 * manager listens for a fingerprint. On a match, the fragment creates a signing key pair and sends
 * the public key, its algorithm and a device id to the fingerprint service, then encrypts the
 * returned payload and stores it. Each final outcome reaches the host activity as one Callback
 * message, while help and failed readings only animate the image and show a toast. The manager is
 * created in onActivityCreated, so onResume and onPause rely on that lifecycle order.
 */
package dk.daldelia.android.login.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.FingerprintImageView;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.fingerprint.FingerprintAuthentication;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.fingerprint.FingerprintService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;

/**
 * Enables fingerprint login: after a fingerprint is confirmed a key pair is created and a
 * fingerprint login token is fetched and stored encrypted.
 */
public class SettingsFingerprintFragment extends AbstractTaskFragment implements FingerprintAuthentication {

    //Widgets
    private FingerprintImageView mFingerprintImage;
    private TextView            confirmFingerprintTextView;
    private TextView            confirmFingerprintDescriptionTextView;
    private View                mConfirmFingerprintLayoutView;
    private View                mProgressIndicatorView;
    private View                mProgressViewHint;
    /**
     * Host activity, set in onAttach; it receives the single completion message, whether enabling
     * succeeded or failed.
     */
    private Callback            mListener;

    private FingerprintKeystoreManager mFingerprintKeystoreManager;

    /**
     * Last toast made, kept so showNonStackableToast can tell whether one is still on screen.
     */
    private Toast mToast;
    private final Handler mHandler = new Handler();
    //Callback for activity
    public interface Callback {
        void onFingerprintLoginEnableCompleted(String msg);
    }

    public static SettingsFingerprintFragment newInstance() {
        return new SettingsFingerprintFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement Callback, otherwise this cast throws ClassCastException
        // on attach.
        mListener = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.settings_fingerprint_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setupViews();
        // Created after setupViews because the manager reports back through the
        // FingerprintAuthentication methods here, which use those views.
        mFingerprintKeystoreManager = new FingerprintKeystoreManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts listening on every resume, and doCancel in onPause stops it, so coming back to
        // the screen begins a fresh scan.
        mFingerprintKeystoreManager.enableFingerprint();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFingerprintKeystoreManager.doCancel();
    }

    private void setupViews()
    {
        mConfirmFingerprintLayoutView = findViewById(R.id.confirmFingerprint);
        mProgressViewHint = findViewById(R.id.progressHint);
        mProgressIndicatorView = findViewById(R.id.progressIndicator);

        mConfirmFingerprintLayoutView.setVisibility(View.VISIBLE);

        mFingerprintImage = (FingerprintImageView) findViewById(R.id.fingerprintImageView);
        confirmFingerprintTextView = (TextView) findViewById(R.id.confirmFingerprintText);
        confirmFingerprintDescriptionTextView = (TextView) findViewById(R.id.confirmFingerprintDescription);
    }

    /**
     * Switches to the waiting state (hint and spinner shown, fingerprint image hidden, texts grey)
     * while the token request runs, or back to the scanning state (image shown, texts in the
     * accent color).
     */
    private void showProgress(final boolean show) {
        mProgressViewHint.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressIndicatorView.setVisibility(show ? View.VISIBLE : View.GONE);
        mFingerprintImage.setVisibility(show ? View.GONE : View.VISIBLE);
        int colorAccent = ContextCompat.getColor(getContext(), R.color.colorAccent);
        confirmFingerprintTextView.setTextColor(show ? Color.GRAY : colorAccent);
        confirmFingerprintDescriptionTextView.setTextColor(show ? Color.GRAY : colorAccent);
    }

    private void showNonStackableToast(String message) {
        // A new toast is made only when none exists or the last one is no longer shown, so a
        // message arriving while a toast is visible is dropped instead of queued.
        if (mToast == null || !mToast.getView().isShown()) {
            //first time OR every time, if the toast is hidden (has been shown already)
            mToast = DefaultToast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            mToast.show(); //while the current toast is shown, no other Toast is made.
        }
    }

    private void rememberUser(final String username, final String customerName, final UserAndAgreement preferedAgreement){
        // Just store the user's username if there is no stored one.
        if(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null) == null){
            PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putString(PreferenceUtils.PreferenceKeys.username.name(), username);
                    editor.putString(PreferenceUtils.PreferenceKeys.customerName.name(), customerName);
                    editor.putString(PreferenceUtils.PreferenceKeys.agreementEntityKey.name(), preferedAgreement.getEntityKey().getKey());
                }
            });
        }
    }

    @Override
    public void onAuthenticationSucceededAwaitingDecryption()
    {
        // Not in use here
    }

    @Override
    public void onAuthenticationSucceededAwaitingEncryption()
    {
        // Shows the waiting state before the posted work runs, so progress is visible while the
        // key pair is created and the request is sent.
        showProgress(true);
        // Runs key creation and the token request in a later turn of the handler's looper instead
        // of inside the authentication callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The key pair must exist before the public key and its algorithm are read on the
                // next line.
                mFingerprintKeystoreManager.createKeyPairForSigning();
                //create a string representing the encoded public key
                getFingerprintLoginToken(mFingerprintKeystoreManager.getPublicKeyAsString(), mFingerprintKeystoreManager.getPublicKey().getAlgorithm(), MobilebankApplication.getDeviceId_2());
            }
        });
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, String helpString) {
        mFingerprintImage.animateWarning();
        showNonStackableToast(helpString);
    }

    @Override
    public void onAuthenticationError(int errMsgId, String errString) {
        // A canceled scan (FINGERPRINT_ERROR_CANCELED) does not end the flow, and any other error
        // is handed to the activity as the completion message.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            mListener.onFingerprintLoginEnableCompleted(errString);
        }
    }

    @Override
    public void onAuthenticationFailed(String error) {
        mFingerprintImage.animateError();
        showNonStackableToast(error);
    }

    @Override
    public void onFingerprintCapabilityCheckFailed(String error) {
        mListener.onFingerprintLoginEnableCompleted(error);
    }

    @Override
    public void onFingerprintProcessFailed(String error) {
        mListener.onFingerprintLoginEnableCompleted(error);
    }

    private void getFingerprintLoginToken(String publicKey, String algorithm, String deviceId){
        FingerprintService.getFingerprintLoginToken(new AbstractResponseListener<FingerprintPayload>(this) {
            // Stays null unless success receives a non-null result, so in that case done reports
            // the token error message.
            String fingerprintPayload = null;
            @Override
            public void success(FingerprintPayload result) {
                if(result!=null){
                    //Encrypt the received payload with the keystore manager
                    fingerprintPayload = mFingerprintKeystoreManager.encryptPayload(result);
                }
            }

            @Override
            public void done() {
                // The payload, or null, is stored before the listener check, so it is stored even
                // when no host activity is attached.
                FingerprintKeystoreManager.setFingerprintPayload(fingerprintPayload);
                if(mListener != null) {
                    if(fingerprintPayload != null) {
                        String userName = (String) MobilebankApplication.getMobilbankApplication().getCurrentUsername();
                        String customerName = (String) MobilebankApplication.getMobilbankApplication().getCurrentCustomername();
                        UserAndAgreement preferedAgreement = LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
                        rememberUser(userName,customerName, preferedAgreement);
                        mListener.onFingerprintLoginEnableCompleted(getString(R.string.login_settings_fingerprint_enable_success_label));
                    }  else {
                        mListener.onFingerprintLoginEnableCompleted(getString(R.string.login_settings_fingerprint_enable_token_error));
                    }
                }
            }

            @Override
            public void error(NetworkError networkError, FingerprintPayload result) {
                super.error(networkError, result);
                // Brings back the scanning view after the base listener has handled the network
                // error.
                showProgress(false);
            }
        }, publicKey, algorithm, deviceId);
    }
}
