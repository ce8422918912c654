/*
 * Shows the Danish login screen in one of two modes, chosen from the stored username preference:
 * with no stored user, username and password fields plus a login button; with one, a four-digit
 * PIN pad driven by a NumericKeyboard that logs in with the stored username and the PIN. Both
 * paths end in actionLogin, which disables the views in buttons and calls preparePinLogin. The
 * buttons array and mCurrentPinPosition are shared between the keyboard listener and loginFailed,
 * which clears the PIN views, resets the position and re-enables the same buttons. The hosting
 * activity must implement Callback, which is used when the customer name is tapped.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;

public class LoginFragmentDK extends AbstractLoginFragment {
    protected Callback listener;
    private static final String TAG = "LoginFragmentDK";
    // Views
    TextView[] pincodes;
    /**
     * Views disabled while a login runs and re-enabled by loginFailed; set in both branches of
     * onActivityCreated, so it is non-null after that.
     */
    View[] buttons;
    TextView vPassword = null;
    TextView vUsername = null;
    CheckBox vCheckboxRemember = null;

    /**
     * Index of the PIN field awaiting the next digit, from 0 to 4; 4 means all digits are entered.
     */
    private int mCurrentPinPosition = 0;
    String username;

    public static LoginFragmentDK newInstance() {
        return new LoginFragmentDK();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup views
        final View parentView = getView();
        vUsername = (TextView) parentView.findViewById(R.id.username);
        vPassword = (TextView) parentView.findViewById(R.id.password);
        final TransformationMethod t = vPassword.getTransformationMethod();
        // Compares exact classes, so a subclass of PasswordTransformationMethod is also replaced
        // with a plain one.
        if (t == null || !t.getClass().equals(PasswordTransformationMethod.class)) {
            vPassword.setTransformationMethod(new PasswordTransformationMethod());
        }
        final int ssnLength = getBankConfiguration().getSSNLenght();
        // Caps username input at the configured SSN length.
        vUsername.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ssnLength)});
        vCheckboxRemember = (CheckBox) parentView.findViewById(R.id.checkBoxRememberMe);
        final View loginButton = parentView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                actionLogin(new View[]{v});
            }
        });
        // The empty default means no remembered user, which selects the username/password mode
        // below.
        username = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, "");
        if (!TextUtils.isEmpty(username)) {
            loginButton.setVisibility(View.GONE);
            setupPincodeView(parentView, username);
            // PIN mode treats the user as remembered, so isRememberUser returns true here even
            // though the checkbox is hidden.
            vCheckboxRemember.setChecked(true);
        } else {
            // Prefill test credentials on debuggable builds
            setValues();
            buttons = new View[]{loginButton};
            vCheckboxRemember.setChecked(false);
        }

        // Looked up in both modes, since loginFailed clears these views either way.
        pincodes = getPincodes();
    }

    private void setupPincodeView(final View parentView, final String username) {
        vUsername.setVisibility(View.GONE);
        vPassword.setVisibility(View.GONE);
        vCheckboxRemember.setVisibility(View.GONE);

        final String customerName = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.customerName, null);
        final TextView customerNameView = (TextView) getView().findViewById(R.id.login_text_header);
        setupCustomerNameView(customerName, customerNameView);

        parentView.findViewById(R.id.pincodeContainer).setVisibility(View.VISIBLE);
        final TextView pin1 = (TextView) parentView.findViewById(R.id.pin1);
        pin1.setEnabled(true);
        // TYPE_NULL keeps the system keyboard from opening; digits arrive only through the
        // numeric keypad.
        pin1.setInputType(InputType.TYPE_NULL);
        pin1.requestFocus();

        final NumericKeyboard keyboard = (NumericKeyboard) parentView.findViewById(R.id.numericKeyboard);
        keyboard.getSecondaryButton().setText(R.string.app_delete_action);
        keyboard.setVisibility(View.VISIBLE);

        buttons = new View[]{keyboard};

        keyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            // inputViews shows one mask per digit, while chars keeps the digits themselves at the
            // same index.
            final TextView[] inputViews = new TextView[]{
                    pin1, (TextView) parentView.findViewById(R.id.pin2),
                    (TextView) parentView.findViewById(R.id.pin3), (TextView) parentView.findViewById(R.id.pin4)
            };
            final char[] chars = new char[inputViews.length];

            /**
             * Delete PIN digits.
             */
            private void delete() {
                // Example: with two digits entered (position 2), pin3 is disabled and the hook
                // gets pin2, pin3 and 1. The position then drops to 1, and pin2 is cleared,
                // enabled and focused. At position 0 only the buttons are refreshed.
                if (mCurrentPinPosition > 0) {
                    // Once all four digits are entered the position equals the array length, so
                    // there is no current field to disable or pass to the hook.
                    if (mCurrentPinPosition < inputViews.length) {
                        inputViews[mCurrentPinPosition].setEnabled(false);
                        onPinDeletedExtraFunctionality(inputViews[mCurrentPinPosition - 1], inputViews[mCurrentPinPosition], mCurrentPinPosition - 1);
                    }
                    mCurrentPinPosition--;
                    inputViews[mCurrentPinPosition].setText("");
                    inputViews[mCurrentPinPosition].setEnabled(true);
                    inputViews[mCurrentPinPosition].requestFocus();
                }
                enableButtons();
            }

            private void doLogin() {
                enableButtons();
                // Reached only at position 4, so all four chars have been set.
                final String pin = new String(chars);
                actionLogin(username, pin, new View[]{keyboard});
            }

            /**
             * Enable the secondary (delete) and primary (login) button based on PIN position.
             */
            private void enableButtons() {
                keyboard.getSecondaryButton().setEnabled(mCurrentPinPosition > 0);
                // Login is enabled only when the position equals the field count, that is, when
                // all four digits are in.
                keyboard.getPrimaryButton().setEnabled(!(mCurrentPinPosition < inputViews.length));
            }

            @Override
            public void onSecondaryPressed() {
                this.delete();
            }

            @Override
            public void onPrimaryPressed() {
                if (mCurrentPinPosition == inputViews.length) {
                    doLogin();
                }
            }

            @Override
            public void onNumericPressed(final int value, String secondaryValue, String searchValue) {
                if (mCurrentPinPosition < inputViews.length) {
                    // Keeps only the first character of the number's decimal form, so 7 becomes
                    // '7'; the visible field gets a dot instead.
                    chars[mCurrentPinPosition] = String.valueOf(value).charAt(0);
                    inputViews[mCurrentPinPosition].setText(".");
                    inputViews[mCurrentPinPosition].setEnabled(false);
                    // The hook runs only when a next field exists, receiving that field, the
                    // current one and the next index.
                    if (mCurrentPinPosition + 1 != inputViews.length) {
                        onPinPressedExtraFunctionality(inputViews[mCurrentPinPosition + 1], inputViews[mCurrentPinPosition], mCurrentPinPosition + 1);
                    }
                    mCurrentPinPosition++;
                } else {
                    return;
                }
                if (mCurrentPinPosition < inputViews.length) {
                    inputViews[mCurrentPinPosition].setInputType(InputType.TYPE_NULL);
                    inputViews[mCurrentPinPosition].setEnabled(true);
                    inputViews[mCurrentPinPosition].requestFocus();
                    enableButtons();
                } else {
                    // Entering the fourth digit logs in at once, without the primary button being
                    // pressed.
                    doLogin();
                }
            }

            @Override
            public void onNumericLongPressed(final int i, String secondaryValue, String searchValue) {
            }

            @Override
            public void onSecondaryLongPressed() {
            }
        });
    }

    protected void setupCustomerNameView(final String customerName, TextView customerNameView) {
        // A non-empty stored name becomes a tappable header that asks the activity to confirm
        // resetting the user; otherwise the header is made non-clickable and its text is left
        // unchanged.
        if (!TextUtils.isEmpty(customerName)) {
            customerNameView.setClickable(true);
            customerNameView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.confirmResetUser();
                }
            });
            customerNameView.setText(customerName);
        } else {
            customerNameView.setClickable(false);
        }
    }

    /**
     * Extra functionality to invoke when PIN is deleted.
     *
     * @param newView New PIN view.
     * @param oldView Old PIN view.
     */
    protected void onPinDeletedExtraFunctionality(final View newView, final View oldView, final int currentPosition) {

    }

    /**
     * Extra functionality to invoke when PIN is set.
     *
     * @param newView New PIN view.
     * @param oldView Old PIN view.
     */
    protected void onPinPressedExtraFunctionality(final View newView, final View oldView, int currentPinPosition) {

    }

    void setValues() {
        // Tests the FLAG_DEBUGGABLE bit of the application flags, so non-debuggable builds leave
        // both fields empty.
        if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            vPassword.setText(getResources().getString(R.string.testuser_password));
            vUsername.setText(getResources().getString(R.string.testuser_username));
        }
    }

    /**
     * Used by the login button in username/password mode; it stores the passed views in the
     * buttons field so that loginFailed re-enables the same ones.
     */
    void actionLogin(final View[] buttons) {
        // Both fields are trimmed, so surrounding spaces never reach the login.
        final String usernameText = vUsername.getText().toString().trim();
        final String passwordText = vPassword.getText().toString().trim();

        // Remember buttons
        this.buttons = buttons;

        // Login action
        actionLogin(usernameText, passwordText, buttons);
    }

    /**
     * Shared by both modes: the PIN path calls it directly with the keyboard, which
     * setupPincodeView has already stored in the buttons field.
     */
    void actionLogin(final String username, final String password, final View[] buttons) {
        // Disable view
        setEnabled(false, buttons);

        // Execute action
        preparePinLogin(username, password);
    }

    /**
     * Set enable or disable all views that can be disabled.
     *
     * @param enabled enabled?
     */
    void setEnabled(boolean enabled, View[] buttons) {

        // TextViews
        vUsername.setEnabled(enabled);
        // The text fields are toggled in both modes, even while hidden in PIN mode; the buttons
        // array must be non-null.
        vPassword.setEnabled(enabled);

        // Buttons
        for (View b : buttons) {
            b.setEnabled(enabled);
        }
    }

    private TextView[] getPincodes() {
        return new TextView[]{(TextView) getView().findViewById(R.id.pin1), (TextView) getView().findViewById(R.id.pin2), (TextView) getView().findViewById(R.id.pin3), (TextView) getView().findViewById(R.id.pin4)};
    }

    @Override
    void loginFailed() {
        // Reset PIN
        for (TextView pincode : pincodes) {
            pincode.setText("");
        }

        // Resetting the position lets the next digit fill pin1 again; the chars array is simply
        // overwritten as new digits arrive.
        mCurrentPinPosition = 0;

        cancelProgressDialog();
        setEnabled(true, buttons);
    }

    @Override
    boolean isRememberUser() {
        // In PIN mode the box was checked and hidden, so this stays true unless resetRememberUser
        // clears it.
        return vCheckboxRemember.isChecked();
    }

    @Override
    void resetRememberUser() {
        vCheckboxRemember.setChecked(false);
    }

    /**
     * The hosting activity must implement this; onAttach casts to it.
     */
    interface Callback {
        void confirmResetUser();
    }
}
