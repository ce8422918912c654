/*
 * Connects the platform fingerprint sensor to a package-level listener. startAuth stores the
 * requested cipher mode and starts listening with a fresh cancellation signal. The framework then
 * calls one of the four overridden callbacks, and each one is forwarded with its text turned into
 * a String. On success the stored mode is handed back, so the receiver can tell enrolment from
 * login.
 */
package dk.daldelia.android.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.R;

@TargetApi(Build.VERSION_CODES.M)
class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Mode of the latest startAuth, reported back on success; a second startAuth overwrites it.
     */
    private int mCipherMode;
    private FingerprintManagerHandlerListener mListener;
    private CancellationSignal mCancellationSignal;

    FingerprintHandler(FingerprintManagerHandlerListener listener) {
        mListener = listener;
    }
    //start listening to fingerprint
    void startAuth(final FingerprintManager.CryptoObject cryptoObject, final int cipherMode) {
        mCipherMode = cipherMode;
        // A new signal per call, so cancel() only stops the most recent listen.
        mCancellationSignal = new CancellationSignal();

        try {
            FingerprintManager fingerprintManager = (FingerprintManager) MobilebankApplication.getMobilbankApplication().getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        } catch (Exception e) {
            // Any exception while starting, such as a null manager or a refused permission, is
            // reported as a failure with the exception's message, which may be null.
            mListener.onAuthenticationFailed(e.getMessage());
        }
    }

    //these methods override methods in FingerprintManager.AuthenticationCallback and forward the result to the listener
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        mListener.onAuthenticationError(errMsgId, errString.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        mListener.onAuthenticationHelp(helpMsgId, helpString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        // The framework gives no text for an unrecognised finger, so a string resource supplies
        // it.
        mListener.onAuthenticationFailed(MobilebankApplication.getMobilbankApplication().getApplicationContext().getString(R.string.fingerprint_authenticationfailed_error));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The result object is ignored; only the stored mode is passed on.
        mListener.onAuthenticationSucceeded(mCipherMode);
    }

    //cancels listening to fingerprint
    void cancel() {
        // Null until the first startAuth, so cancelling before that does nothing.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
        }
    }

    /**
     * Implemented by the adapter in FingerprintKeystoreManager's constructor, which maps it onto
     * FingerprintAuthentication.
     */
    interface FingerprintManagerHandlerListener {
        void onAuthenticationFailed(String errorMsg);

        void onAuthenticationError(int errMsg, String errorMsg);

        void onAuthenticationHelp(int helpMsg, String helpMsgString);

        void onAuthenticationSucceeded(int cipherMode);
    }
}
