/*
 * Runs a login screen that offers fingerprint login, with a four-digit PIN keypad when a username
 * is saved and a username and password form when none is. The fingerprint manager is created at
 * the end of onActivityCreated, started in onResume and cancelled in onPause. Its callbacks switch
 * the screen between the fingerprint image and the PIN fields, and a successful decrypt leads
 * through prepareFingerprintLogin to loginWithFingerprint. PIN digits are gathered by the keyboard
 * listener built in setupPincodeView and sent through actionLogin. The keypad and the fingerprint
 * handlers share mCurrentPinPosition, mFingerprintExpired and mLockedOut to decide which of the
 * two views is shown.
 */
package dk.daldelia.android.login.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.FingerprintImageView;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.fingerprint.FingerprintAuthentication;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.model.login.LoginMethod;
import dk.daldelia.android.model.login.LoginType;

import java.security.PrivateKey;

import org.joda.time.DateTime;

public class LoginPinFingerprintFragment extends AbstractLoginFragment implements FingerprintAuthentication {

    /**
     * Views that resetInputFields enables again: the numeric keyboard in PIN mode, or the login
     * button in form mode.
     */
    private View[] mButtons;
    private TextView[] mPincodes;
    /**
     * Index of the next PIN field to fill, from 0 to 4, where 4 means all digits are entered;
     * delete steps it back one and resetInputFields sets it to 0.
     */
    private int mCurrentPinPosition = 0;

    private FingerprintImageView mFingerprintImage;
    private TextView mHeaderTextview;
    private View mPincodeContainer;
    /**
     * Once set, these flags are not cleared anywhere in this class; while either is true, deleting
     * back to the first digit keeps the PIN fields instead of bringing back the fingerprint image.
     */
    private boolean mFingerprintExpired = false;
    private boolean mLockedOut = false;
    /**
     * Last toast shown by showNonStackableToast, kept so it can tell whether that toast is still
     * on screen.
     */
    private Toast mToast;

    /**
     * Implemented by the host activity, which onAttach casts to this type; a host that does not
     * implement it makes onAttach throw ClassCastException.
     */
    interface Callback extends LoginCallback {
        void confirmResetUser();

        void fingerPrintFailedOpenDialog();

        void fingerPrintFailedResetToPinLogin(String message);
    }

    private Callback mListener;

    private TextView mPasswordTextView = null;
    private TextView mUsernameTextView = null;
    private CheckBox mRememberCheckbox = null;

    private String mUsername;
    private FingerprintKeystoreManager mFingerprintKeystoreManager;

    public static LoginPinFingerprintFragment newInstance() {
        return new LoginPinFingerprintFragment();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fingerprint_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();

        mUsernameTextView = (TextView) v.findViewById(R.id.username);
        mPasswordTextView = (TextView) v.findViewById(R.id.password);

        // The transformation is replaced unless it is exactly PasswordTransformationMethod,
        // because the classes are compared with equals; a subclass is therefore replaced too, and
        // the password field always ends up masked.
        TransformationMethod method = mPasswordTextView.getTransformationMethod();
        if (method == null || !method.getClass().equals(PasswordTransformationMethod.class)) {
            mPasswordTextView.setTransformationMethod(new PasswordTransformationMethod());
        }

        // set digits limit for ssn input
        mUsernameTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getBankConfiguration().getSSNLenght())});

        mRememberCheckbox = (CheckBox) v.findViewById(R.id.checkBoxRememberMe);

        View loginButton = v.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionLogin();
            }
        });

        // A saved username switches to PIN mode with the remember box checked and hidden; with
        // none, the form stays and the login button becomes the only view re-enabled after a
        // failed attempt.
        mUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, "");
        if (!TextUtils.isEmpty(mUsername)) {
            loginButton.setVisibility(View.GONE);
            setupPincodeView(v, mUsername);
            mRememberCheckbox.setChecked(true);
        } else {
            setValues();
            mButtons = new View[]{loginButton};
            mRememberCheckbox.setChecked(false);
        }

        // The PIN fields are looked up in both modes, so resetInputFields can always iterate over
        // them.
        mPincodes = getPincodes();

        mFingerprintImage = (FingerprintImageView) findViewById(R.id.login_fingerprint_image);
        mHeaderTextview = (TextView) findViewById(R.id.login_header_title);
        mPincodeContainer = findViewById(R.id.login_pincode_container);

        // The screen starts with the fingerprint image showing and the PIN container hidden; the
        // manager is created last, and onResume runs after this method, so it is set before
        // listening starts.
        showFingerprintImage();
        mFingerprintKeystoreManager = new FingerprintKeystoreManager(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts listening for a fingerprint each time the fragment comes to the front.
        mFingerprintKeystoreManager.loginFingerprint();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor while the fragment is paused; if that produces a cancel error,
        // onAuthenticationError ignores it.
        mFingerprintKeystoreManager.doCancel();
    }

    @Override
    public void onFingerprintCapabilityCheckFailed(String message) {
        DefaultToast.showShortToast(message);
    }

    @Override
    public void onFingerprintProcessFailed(String message) {
        // Any failure while preparing the fingerprint process falls back to the PIN prompt and the
        // activity's dialog.
        promptPinAndFingerprintLoginEnable();
    }

    @Override
    public void onAuthenticationFailed(String message) {
        // A finger that did not match shows the image with an error animation; the message goes
        // through showNonStackableToast so repeated misses don't pile up toasts.
        showFingerprintImage();
        mFingerprintImage.animateError();
        showNonStackableToast(message);

    }

    @Override
    public void onAuthenticationError(int errMsgId, String errString) {
        // Cancellation is skipped so that a doCancel from onPause or from the PIN prompt does not
        // switch the view. Any other error moves to PIN entry, and a lockout also stops a later
        // delete from bringing back the fingerprint image.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT)
                mLockedOut = true;
            hideFingerprintImage();
            DefaultToast.showShortToast(errString);
            mHeaderTextview.setText(R.string.login_fingerprint_confirmpin_label);
        }

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, String helpString) {
        // Help messages show a warning animation and are throttled the same way as failures.
        showFingerprintImage();
        mFingerprintImage.animateWarning();
        showNonStackableToast(helpString);

    }

    @Override
    public void onAuthenticationSucceededAwaitingDecryption() {
        showFingerprintImage();
        mFingerprintImage.animateSuccess();
        // The decrypted payload is what loginWithFingerprint sends as the fingerprint token; a
        // null payload falls back to the PIN prompt instead of logging in.
        FingerprintPayload payload = mFingerprintKeystoreManager.decryptPayload();
        if (payload == null) {
            promptPinAndFingerprintLoginEnable();
        } else {
            prepareFingerprintLogin(payload, mFingerprintKeystoreManager.getPrivateKey());
        }
    }

    @Override
    public void onAuthenticationSucceededAwaitingEncryption() {
        // no-op: only interested in decrypting
    }


    /**
     * Shows the message only when no earlier toast from this method is still on screen, so a burst
     * of failure or help callbacks does not queue a stack of toasts.
     */
    private void showNonStackableToast(String message) {
        // only show a new toast when the previous one is no longer visible

        // TODO: This does not though handle duplicate types of failures within the shown duration of the toast

        if (mToast == null || !mToast.getView().isShown()) {
            mToast = DefaultToast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            mToast.show();    //finally display it
        }
    }

    private void setupCustomerNameView(final String customerName, TextView customerNameView) {

        // With a saved customer name, tapping the name asks the activity to confirm resetting the
        // user; the change-user image does the same whether or not a name is saved.
        if (!TextUtils.isEmpty(customerName)) {
            customerNameView.setClickable(true);
            customerNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.confirmResetUser();
                }
            });
            customerNameView.setText(customerName);
        } else {
            customerNameView.setClickable(false);
        }
        ((ImageView) findViewById(R.id.login_change_user_image)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.confirmResetUser();
            }
        });
    }

    /**
     * running() and the progress dialog started here are undone by done() and, on failure, by
     * loginFailed through resetInputFields.
     */
    private void loginWithFingerprint(final FingerprintPayload payload, final PrivateKey privateKey) {

        running();
        showProgressDialog(R.string.login_loading_label);

        LoginService.loginWithFingerprintToken(new AbstractResponseListener<UserAndAgreement[]>(this) {

            @Override
            public void success(final UserAndAgreement[] result) {
                // An empty or null result skips the last-logon toast and the remembering of the
                // user, but the login method, the login type and setupAgreement below still run.
                if (result != null && result.length != 0) {
                    DateTime lastLogon = result[0].getLastLogon();
                    if (lastLogon != null) {
                        // The date and time of the previous logon are taken from the first entry
                        // of the result and shown in a long toast.
                        String last = getString(R.string.login_previousLogin_label_android, MobilebankConfiguration.getInstance().formatDate(lastLogon.toDate()), MobilebankConfiguration.getInstance().formatTime(lastLogon.toDate()));
                        DefaultToast.createText(getActivity(), last, Toast.LENGTH_LONG).show();
                    }

                    // A successful login resets this user's failed-login counter to 0. The key is
                    // the name of lastLoginFailedCount followed by the username, as built by
                    // getLastLoginCountKey.
                    if (isRememberUser()) {
                        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                            @Override
                            public void edit(SharedPreferences.Editor editor) {
                                String lastLoginCountKey = getLastLoginCountKey(mUsername);
                                editor.putInt(lastLoginCountKey, 0);
                            }
                        });
                    }

                    rememberUser(mUsername, result[0].getUserName(), isRememberUser());
                }

                // Marks the session as a biometric login with login type SSN before setupAgreement
                // receives the result.
                MobilebankApplication.getMobilbankApplication().setCurrentLoginMethod(LoginMethod.BIOMETRIC);
                AbstractService.getSessionHandler().setLoginType(LoginType.SSN);
                setupAgreement(result);
            }

            @Override
            public void apiException(RestApiException e) {
                super.apiException(e);

                loginFailed();
                LoginApiExceptionWrapper customException = new LoginApiExceptionWrapper(e);
                // loginFailed resets the PIN fields first; only a token-renewal exception also
                // sends the user to the PIN prompt.
                if (customException.getApiExceptionType() == LoginApiExceptionWrapper.LoginApiExceptionType.TOKEN_RENEWAL_NEEDED) {
                    promptPinAndFingerprintLoginEnable();
                }
            }

            @Override
            public void error(NetworkError networkException, UserAndAgreement[] result) {
                loginFailed();

                // UNAUTHORIZED asks for the PIN. FORBIDDEN turns fingerprint login off and hands
                // the message to the activity. Any other code, or no code at all, restarts
                // fingerprint listening and leaves the message to the default handler.
                if (networkException.getErrorCode() != null) {
                    switch (networkException.getErrorCode()) {
                        case UNAUTHORIZED:
                            if (mListener != null) promptPinAndFingerprintLoginEnable();
                            break;
                        case FORBIDDEN:
                            FingerprintKeystoreManager.disableFingerprintLogin();
                            if (mListener != null)
                                mListener.fingerPrintFailedResetToPinLogin(networkException.getMessage());
                            break;
                        default:
                            mFingerprintKeystoreManager.loginFingerprint();
                            super.error(networkException, result);
                            break;
                    }
                } else {
                    mFingerprintKeystoreManager.loginFingerprint();
                    super.error(networkException, result);
                }
            }

            @Override
            public void done() {
                super.done();
                stopped();
            }

            private String getLastLoginCountKey(String username) {
                return PreferenceUtils.PreferenceKeys.lastLoginFailedCount.name() +
                        username;
            }
        }, payload, MobilebankApplication.getDeviceId_2(), privateKey);
    }

    /**
     * Moves to PIN entry: marks fingerprint as expired, cancels the sensor, shows the PIN fields
     * under the confirm-PIN header and asks the activity to open its dialog.
     */
    private void promptPinAndFingerprintLoginEnable() {
        mFingerprintExpired = true;
        mFingerprintKeystoreManager.doCancel();
        hideFingerprintImage();
        mHeaderTextview.setText(R.string.login_fingerprint_confirmpin_label);
        mListener.fingerPrintFailedOpenDialog();
    }

    /**
     * Makes one field blink by fading its alpha from 0 to 1 and back without end, taking 1300 ms
     * each way. Before that it stops the animation on the previous field, and it makes the
     * blinking view visible.
     */
    private void showPincodeContainer(View showAnimatedView, View clearAnimatedView) {
        clearPincodeAnimation(clearAnimatedView);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1300); //You can manage the blinking time with this parameter
        showAnimatedView.setVisibility(View.VISIBLE);
        showAnimatedView.startAnimation(anim);
    }

    /**
     * Stops the blink on the given field and hides the whole PIN container; the field texts are
     * left as they are.
     */
    private void hidePincodeContainer(final View lastAnimatedPasswordField) {
        clearPincodeAnimation(lastAnimatedPasswordField);
        mPincodeContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * The image is shown only if it is not already visible, so its show animation is not
     * restarted; the PIN container is hidden at the same time, and hideFingerprintImage does the
     * exact reverse.
     */
    private void showFingerprintImage() {
        if (mFingerprintImage.getVisibility() != View.VISIBLE) {
            mPincodeContainer.setVisibility(View.INVISIBLE);
            mFingerprintImage.setVisibility(View.VISIBLE);
            mFingerprintImage.animateShow();
        }
    }

    private void hideFingerprintImage() {
        if (mFingerprintImage.getVisibility() == View.VISIBLE) {
            mFingerprintImage.animateClear();
            mFingerprintImage.setVisibility(View.INVISIBLE);
            mPincodeContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * clearAnimation stops a running blink and setAnimation(null) drops the reference to it.
     */
    private void clearPincodeAnimation(View view) {
        view.clearAnimation();
        view.setAnimation(null);
    }

    /**
     * Turns the screen into PIN mode: hides the form, shows the saved customer name and the
     * keypad, and makes the keypad the view that resetInputFields re-enables.
     */
    private void setupPincodeView(final View root, final String username) {
        mUsernameTextView.setVisibility(View.GONE);
        mPasswordTextView.setVisibility(View.GONE);
        mRememberCheckbox.setVisibility(View.GONE);

        setupCustomerNameView(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.customerName, null), (TextView) getView().findViewById(R.id.login_text_header));
        root.findViewById(R.id.pincodeContainer).setVisibility(View.VISIBLE);

        final TextView pin1 = (TextView) root.findViewById(R.id.pin1);
        pin1.setEnabled(true);
        // TYPE_NULL keeps the system keyboard from opening, so digits come only from the
        // NumericKeyboard.
        pin1.setInputType(InputType.TYPE_NULL);
        pin1.requestFocus();


        final NumericKeyboard keyboard = (NumericKeyboard) root.findViewById(R.id.numericKeyboard);
        keyboard.getSecondaryButton().setText(R.string.app_delete_action);
        keyboard.setVisibility(View.VISIBLE);
        mButtons = new View[]{keyboard};
        keyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            // The four PIN fields and a parallel buffer for the digits: the fields only show a
            // dot, and chars holds the real digits.
            final TextView[] inputViews = new TextView[]{pin1, (TextView) root.findViewById(R.id.pin2), (TextView) root.findViewById(R.id.pin3), (TextView) root.findViewById(R.id.pin4)};
            final char[] chars = new char[inputViews.length];

            // Steps back one digit. Deleting the only digit returns to the fingerprint image
            // unless fingerprint is expired or locked out; in every other case the previous field
            // blinks again. For example, at position 3 field 2 starts blinking, the position
            // becomes 2, and field 2 is cleared and focused.
            private void delete() {
                if (mCurrentPinPosition > 0) {
                    if (mCurrentPinPosition < inputViews.length)
                        inputViews[mCurrentPinPosition].setEnabled(false);
                    if ((mCurrentPinPosition - 1 == 0) && !mFingerprintExpired && !mLockedOut) {
                        hidePincodeContainer(inputViews[mCurrentPinPosition - 1]);
                        showFingerprintImage();
                    } else {
                        showPincodeContainer(inputViews[mCurrentPinPosition - 1], inputViews[mCurrentPinPosition]);
                        hideFingerprintImage();
                    }
                    mCurrentPinPosition--;
                    inputViews[mCurrentPinPosition].setText("");
                    inputViews[mCurrentPinPosition].setEnabled(true);
                    inputViews[mCurrentPinPosition].requestFocus();
                }
                enableButtons();
            }

            // Joins the buffered digits into the PIN string and starts the login with the saved
            // username.
            private void doLogin() {
                enableButtons();
                String pin = new String(chars);
                actionLogin(username, pin);
            }

            // Delete is enabled once any digit is entered, and the confirm button only when all
            // four are.
            private void enableButtons() {
                keyboard.getSecondaryButton().setEnabled(mCurrentPinPosition > 0);
                keyboard.getPrimaryButton().setEnabled(mCurrentPinPosition >= inputViews.length);
            }

            @Override
            public void onNumericPressed(int value, String alphaChars, String chars) {
                if (mCurrentPinPosition < inputViews.length) {
                    // this.chars is the digit buffer, because the parameter named chars shadows
                    // it; the first character of value is stored, which for 0 to 9 is the digit
                    // itself.
                    this.chars[mCurrentPinPosition] = String.valueOf(value).charAt(0);
                    inputViews[mCurrentPinPosition].setText(".");
                    inputViews[mCurrentPinPosition].setEnabled(false);
                    // Except after the last digit, the next field starts blinking and the
                    // fingerprint image gives way to the PIN fields.
                    if (mCurrentPinPosition + 1 != inputViews.length) {
                        showPincodeContainer(inputViews[mCurrentPinPosition + 1], inputViews[mCurrentPinPosition]);
                        if (mCurrentPinPosition + 1 > 0) {
                            if (mFingerprintImage.getVisibility() == View.VISIBLE) {
                                hideFingerprintImage();
                            }
                        }
                    }
                    mCurrentPinPosition++;
                }

                // On the fourth press the position goes from 3 to 4, so no field is focused and
                // doLogin runs at once; actionLogin then resets the position to 0.
                if (mCurrentPinPosition < inputViews.length) {
                    inputViews[mCurrentPinPosition].setInputType(InputType.TYPE_NULL);
                    inputViews[mCurrentPinPosition].setEnabled(true);
                    inputViews[mCurrentPinPosition].requestFocus();
                    enableButtons();
                } else {
                    doLogin();
                }
            }

            @Override
            public void onNumericLongPressed(int value, String alphaChars, String chars) {

            }

            @Override
            public void onPrimaryPressed() {
                doLogin();
            }

            @Override
            public void onSecondaryPressed() {
                delete();
            }

            @Override
            public void onSecondaryLongPressed() {
            }
        });

    }

    void setValues() {
        boolean setValues = (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (setValues) {
            mPasswordTextView.setText(getResources().getString(R.string.testuser_password));
            mUsernameTextView.setText(getResources().getString(R.string.testuser_username));
        }
    }

    @Override
    boolean isRememberUser() {
        return mRememberCheckbox.isChecked();
    }

    @Override
    void resetRememberUser() {
        mRememberCheckbox.setChecked(false);
    }

    void actionLogin() {
        // Form-mode login using the two text fields, with surrounding spaces trimmed.
        actionLogin(mUsernameTextView.getText().toString().trim(), mPasswordTextView.getText().toString().trim());
    }

    void actionLogin(final String username, final String personalCode) {
        // The PIN fields are cleared and reset before the login starts, so the entered digits no
        // longer show on screen.
        resetInputFields();
        preparePinLogin(username, personalCode);
    }

    /**
     * Enables or disables both form fields and every view in the given array, which is either the
     * keyboard or the login button.
     */
    void setEnabled(boolean enabled, View[] excludeSet) {
        mUsernameTextView.setEnabled(enabled);
        mPasswordTextView.setEnabled(enabled);

        for (View v : excludeSet) {
            v.setEnabled(enabled);
        }
    }

    @Override
    void loginFailed() {
        resetInputFields();
    }

    void prepareFingerprintLogin(final FingerprintPayload payload, final PrivateKey privateKey) {
        // The fingerprint login is sent only after prepareLogin reports success.
        prepareLogin(new PrepareListener() {
            @Override
            public void onPrepareSucceded() {
                loginWithFingerprint(payload, privateKey);
            }
        });
    }

    private TextView[] getPincodes() {
        return new TextView[]{
                (TextView) getView().findViewById(R.id.pin1),
                (TextView) getView().findViewById(R.id.pin2),
                (TextView) getView().findViewById(R.id.pin3),
                (TextView) getView().findViewById(R.id.pin4)
        };
    }

    /**
     * Returns the PIN screen to its start state: fingerprint image shown, all fields empty and
     * disabled except the first, progress dialog closed, saved buttons enabled and delete off. If
     * digits were entered, the first field starts blinking and the last entered field stops; for
     * example, at position 2 field 0 blinks and field 1's animation is cleared.
     */
    private void resetInputFields() {
        showFingerprintImage();
        for (TextView t : mPincodes) {
            t.setText("");
            clearPincodeAnimation(t);
            t.setEnabled(false);
        }

        mPincodes[0].setEnabled(true);
        mPincodes[0].requestFocus();
        if (mCurrentPinPosition > 0) {
            showPincodeContainer(mPincodes[0],mPincodes[mCurrentPinPosition-1]);
        }
        mCurrentPinPosition = 0;

        cancelProgressDialog();
        setEnabled(true, mButtons);
        NumericKeyboard keyboard = (NumericKeyboard) findViewById(R.id.numericKeyboard);
        keyboard.getSecondaryButton().setEnabled(false);
    }

    @Override
    public void clearApplicationData() {
        // Besides the base clearing, this also turns fingerprint login off.
        super.clearApplicationData();
        FingerprintKeystoreManager.disableFingerprintLogin();
    }
}
