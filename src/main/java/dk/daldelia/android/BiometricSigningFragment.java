/*
 * Shows a bottom-sheet dialog that signs a transaction with the user's fingerprint. It starts a
 * fingerprint login on every resume and cancels it on pause. When authentication succeeds and the
 * stored payload decrypts, it sends the payload and private key through OTPService. Each outcome
 * goes two ways: to the host activity's Callback, cast in onAttach, and to the original
 * transaction listener given to newInstance. Failed decryption, non-cancel fingerprint errors, an
 * expired fingerprint setup and a missing listener all fall back to PIN signing through
 * callback.usePinSigning().
 */
package dk.daldelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.daldelia.android.fingerprint.FingerprintAuthentication;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.model.signing.SigningBase;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.task.IResponseListener;

import java.security.PrivateKey;

public class BiometricSigningFragment extends BottomSheetDialogFragment implements ActivityProvider,
        FingerprintAuthentication {
    /**
     * Argument keys are prefixed with the class's simple name so they stay apart from other keys
     * in the same Bundle.
     */
    private static final String DATA_SIGNING_DETAIL = BiometricSigningFragment.class.getSimpleName() + ".DATA_SIGNING_DETAIL";
    private static final String DATA_SIGNING_BASE = BiometricSigningFragment.class.getSimpleName() + ".DATA_SIGNING_BASE";
    private static final String TAG = BiometricSigningFragment.class.getSimpleName() + ".TAG";

    private Toolbar mToolbar;
    private View mProgressIndicator;
    private TextView mUsePinView;
    private SigningDetail mSigningDetail;
    private SigningBase mSigningBase;
    /**
     * Kept only in this field, never in the arguments, so a fragment rebuilt from its arguments
     * alone has a null listener; signWithFingerprint handles that case by falling back to PIN.
     */
    private IResponseListener<StatusMessage> mOriginalTransactionListener;
    private Callback callback;
    /**
     * Assigned in onCreateDialog; the back-press and close handlers use it to hide the sheet.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * Set while a fingerprint signing request is in flight and cleared in its done() handler.
     */
    private boolean running;
    private View mView;
    private FingerprintKeystoreManager mFingerprintKeystoreManager;
    private FingerprintImageView mFingerprintImage;
    /**
     * The last toast shown by showNonStackableToast, kept so a new message is not stacked on top
     * of one still visible.
     */
    private Toast mToast;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Callback; any other host makes this cast throw
        // ClassCastException.
        callback = (Callback) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The signing data goes into the arguments as Serializable values, while the listener is set
     * directly on the new instance because a listener cannot be put in a Bundle.
     */
    public static BiometricSigningFragment newInstance(SigningBase signingBase, SigningDetail mSigningDetail,
                                                       IResponseListener<StatusMessage> originalTransactionListener) {
        BiometricSigningFragment fragment = new BiometricSigningFragment();

        Bundle args = new Bundle();
        args.putSerializable(DATA_SIGNING_DETAIL, mSigningDetail);
        args.putSerializable(DATA_SIGNING_BASE, signingBase);

        fragment.setArguments(args);
        fragment.mOriginalTransactionListener = originalTransactionListener;
        return fragment;
    }

    /**
     * Builds the sheet so that back press, touching outside and cancel all report
     * biometricSigningCancelled; onDismiss also reports it, so the host can receive that call more
     * than once for one closing.
     */
    protected Dialog createSheetDialog() {
        Dialog dialog = new BottomSheetDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Hiding the sheet leads to dismiss() through the state callback set up in
                // onCreateDialog.
                mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                callback.biometricSigningCancelled();
            }
        };

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                callback.biometricSigningCancelled();
            }
        });
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createSheetDialog();

        // The view is inflated without a parent and only gains one when it is set as the dialog's
        // content below.
        mView = View.inflate(getContext(), R.layout.signing_biometric_fragment, null);
        mToolbar = (Toolbar) mView.findViewById(R.id.topToolbar);

        // Change Navigation icon
        Drawable barIcon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_white_24dp);
        barIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorComplementaryPrimary), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationIcon(barIcon);
        mToolbar.setNavigationContentDescription(R.string.app_close_action);
        // The listener goes on the toolbar's child at index 1, so it depends on the toolbar's
        // child order once the navigation icon is set.
        mToolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                callback.biometricSigningCancelled();
            }
        });

        mUsePinView = mView.findViewById(R.id.usePin);
        mUsePinView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callback.usePinSigning();
            }
        });

        // The arguments come from newInstance; mSigningDetail must be non-null, because the next
        // lines read its text without a check.
        mSigningDetail = (SigningDetail) getArguments().getSerializable(DATA_SIGNING_DETAIL);
        mSigningBase = (SigningBase) getArguments().getSerializable(DATA_SIGNING_BASE);

        TextView signingDetails = mView.findViewById(R.id.signingDetails);
        signingDetails.setText(mSigningDetail.getDefaultSigningText());

        dialog.setContentView(mView);

        // The sheet's parent view exists only after setContentView, so this lookup must stay after
        // that call.
        mBehavior = BottomSheetBehavior.from((View) mView.getParent());
        mBehavior.setSkipCollapsed(true);
        mBehavior.setHideable(true);

        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // The offset runs from -1 when hidden to 0 when collapsed, so alpha fades with the
                // drag; for example, an offset of -0.5 gives alpha 0.5.
                bottomSheet.setAlpha(slideOffset + 1);
            }
        });
        // The peek height is in pixels; set to 2000 and combined with setSkipCollapsed(true), the
        // sheet opens tall, and dragging it down hides it instead of stopping at a smaller
        // collapsed size.
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mBehavior.setPeekHeight(2000);

        mFingerprintImage = mView.findViewById(R.id.fingerprintImageView);
        mProgressIndicator = mView.findViewById(R.id.progressIndicator);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Retaining the instance keeps the in-memory listener and the other fields across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setCancelable(true);

        // A fresh manager is created and the scan started on every resume; onPause cancels it, so
        // the sensor listens only while the fragment is resumed.
        mFingerprintKeystoreManager = new FingerprintKeystoreManager(this);
        mFingerprintKeystoreManager.loginFingerprint();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is non-null here because onResume always runs before onPause.
        mFingerprintKeystoreManager.doCancel();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, whatever its cause, is reported to the host as a cancellation.
        callback.biometricSigningCancelled();
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        // The host activity must be an AbstractTaskActivity for this cast to succeed.
        return (AbstractTaskActivity) getActivity();
    }

    public IResponseListener getOriginalTransactionListener() {
        return mOriginalTransactionListener;
    }

    /**
     * A rejected finger leaves the sheet open; the error animation and a toast are the only
     * feedback.
     */
    @Override
    public void onAuthenticationFailed(String helpString) {
        mFingerprintImage.animateShow();
        mFingerprintImage.animateError();
        showNonStackableToast(helpString);
    }

    @Override
    public void onFingerprintProcessFailed(String errString) {
        // The error text is replaced by the fixed expired message before switching to PIN signing.
        showNonStackableToast(getString(R.string.sign_fingerprint_expired_label));
        callback.usePinSigning();
    }

    @Override
    public void onFingerprintCapabilityCheckFailed(String errString) {
        DefaultToast.showShortToast(errString);
    }


    @Override
    public void onAuthenticationError(int errMsgId, String errString) {
        // Canceled errors are only logged, so cancelling the scan from onPause does not push the
        // user to PIN signing; every other error code shows its text and falls back to PIN.
        Log.i(TAG, "onAuthenticationError: " + errString + "(" + errMsgId + ")");

        // the authentication was canceled
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            showNonStackableToast(errString);
            callback.usePinSigning();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, String helpString) {
        Log.i(TAG, "onAuthenticationHelp: " + helpString);
        mFingerprintImage.animateWarning();
        showNonStackableToast(helpString);
    }

    @Override
    public void onAuthenticationSucceededAwaitingDecryption() {
        // A null result means the stored payload could not be decrypted, and the user is sent to
        // PIN signing instead.
        FingerprintPayload decryptedData = mFingerprintKeystoreManager.decryptPayload();

        if (decryptedData == null) {
            mFingerprintImage.animateError();
            showNonStackableToast(getString(R.string.sign_fingerprint_expired_label));
            callback.usePinSigning();
        } else {
            mFingerprintImage.animateSuccess();
            signWithFingerprint(decryptedData, mFingerprintKeystoreManager.getPrivateKey());
        }
    }

    @Override
    public void onAuthenticationSucceededAwaitingEncryption() {
        // Not needed in this case
    }

    /**
     * Signs only when an original listener exists; each response is passed first to the host
     * Callback, then to that listener, and done() always clears the progress view.
     */
    private void signWithFingerprint(FingerprintPayload fingerPrintPayload, PrivateKey privateKey) {
        if (mOriginalTransactionListener == null) {
            callback.usePinSigning();
            return;
        }
        runAndShowProgressIndicator();

        // The request sends the payload, the device id, mSigningBase, the private key and the
        // listener's notification-domain state.
        OTPService.signWithFingerprint(new AbstractTransactionResponseListener(this) {

            @Override
            public void success(StatusMessage pResult) {
                callback.biometricSigningSucces();
                mOriginalTransactionListener.success(pResult);
            }

            @Override
            public void error(NetworkError networkError, StatusMessage result) {
                callback.biometricSigningError(networkError, result);
                getOriginalTransactionListener().error(networkError, result);
            }

            @Override
            public void apiException(RestApiException e) {
                callback.biometricSigningCancelled();
                getOriginalTransactionListener().apiException(e);
            }

            @Override
            public void handleStatusMessage(StatusMessage status) {
                // Status messages are forwarded only when the original listener is an
                // AbstractTransactionResponseListener; any other listener type never receives
                // them.
                if (mOriginalTransactionListener instanceof AbstractTransactionResponseListener) {
                    ((AbstractTransactionResponseListener) getOriginalTransactionListener()).handleStatusMessage(status);
                }
            }

            @Override
            public void done() {
                stopAndHideProgressIndicator();
                // Checked here even though signWithFingerprint returns early on a null listener;
                // the other handlers call the listener without this check.
                if (getOriginalTransactionListener() != null) {
                    getOriginalTransactionListener().done();
                }

                callback.biometricSigningDone();
            }
        }, fingerPrintPayload, MobilebankApplication.getDeviceId_2(), mSigningBase, privateKey,
                mOriginalTransactionListener.getOtpListenerNotificationDomainState());
    }

    private void showNonStackableToast(String message) {
        // A new toast is made only when there is no previous toast or its view is no longer on
        // screen; otherwise the message is dropped.
        if (mToast == null || !mToast.getView().isShown()) {
            mToast = DefaultToast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    private void running() {
        running = true;
    }

    private void stopped() {
        running = false;
    }

    private boolean isRunning() {
        return running;
    }

    /**
     * Replaces the fingerprint image with the progress view; the early return keeps the loading
     * announcement for touch-exploration users to once per showing of the circle.
     */
    private void showProgressIndicator() {
        mFingerprintImage.setVisibility(View.INVISIBLE);
        mProgressIndicator.setVisibility(View.VISIBLE);

        View view = getView();
        if (view != null) {
            View circle = view.findViewById(R.id.progressBarCircle);
            if (circle != null) {
                if (circle.getVisibility() == View.VISIBLE) {
                    return;
                }
                circle.setVisibility(View.VISIBLE);
                AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().
                        getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (accessibilityManager.isTouchExplorationEnabled() && view.isShown()) {
                    DefaultToast.showShortToast(R.string.app_loading_label);
                }
            }
        }
    }

    /**
     * Reverses showProgressIndicator, hiding the progress views and showing the fingerprint image
     * again.
     */
    private void hideProgressIndicator() {
        mProgressIndicator.setVisibility(View.INVISIBLE);

        View view = getView();
        if (view != null) {
            View circle = view.findViewById(R.id.progressBarCircle);
            if (circle != null) {
                if (circle.getVisibility() == View.VISIBLE) {
                    circle.setVisibility(View.INVISIBLE);
                }
            }
        }

        mFingerprintImage.setVisibility(View.VISIBLE);
    }

    private void runAndShowProgressIndicator() {
        running();
        showProgressIndicator();
    }

    private void stopAndHideProgressIndicator() {
        stopped();
        hideProgressIndicator();
    }

    /**
     * The host activity must implement this interface; onAttach casts the attached context to it.
     */
    public interface Callback {

        void biometricSigningDone();

        void biometricSigningError(NetworkError networkError, Object result);

        void biometricSigningSucces();

        void biometricSigningCancelled();

        void usePinSigning();
    }
}
