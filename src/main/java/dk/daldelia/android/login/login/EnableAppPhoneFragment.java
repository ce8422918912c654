/*
 * Collects a country code and a phone number on an on-screen numeric keyboard. It then asks the
 * login service to verify the number and send a one-time code, and on success reports the combined
 * number to the hosting activity. Keypad digits go to whichever of the two fields has focus. The
 * country-code field clears itself when focused, and when it loses focus it becomes a plus sign
 * followed by the digits without leading zeros. The hosting activity must implement Callback and
 * is offered an agreement picker when more than one agreement exists.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;

public class EnableAppPhoneFragment extends AbstractTaskFragment {

    private static final String TAG = EnableAppPhoneFragment.class.getSimpleName();
    private NumericKeyboard mKeyboard;
    private EditText mCountryCodeFormattedEditText;
    private EditText mPhoneFormattedEditText;
    private Button mSelectAgreementButton;
    private TextView mPhoneDescription;
    private String mPhoneNumber;
    View[] mButtons;

    /**
     * Matches the run of zeros at the start of the text, for example "0045" becomes "45".
     */
    private static final String REQEXP_LEADING_ZEROS = "^0*";
    private String mDefaultPhoneNumberCountryCode;

    public interface Callback {
        void onPhoneNumberVerified(String phoneNumber);
        void onSelectAgreement();
    }

    private Callback mCallback;

    /**
     * Typing the twelfth digit submits the number without pressing confirm.
     */
    private static final int PHONE_NUMBER_LENGTH = 12;
    /**
     * The country-code field is emptied when it gains focus, so it holds only typed digits. The
     * third digit moves focus to the phone field.
     */
    private static final int COUNTRYCODE_MAX_LENGTH = 3;

    /**
     * @return A new instance of fragment EnableAppPhoneFragment.
     */
    public static EnableAppPhoneFragment newInstance() {
        EnableAppPhoneFragment fragment = new EnableAppPhoneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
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
        return inflater.inflate(R.layout.enable_app_phone_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupPhoneNumberView();
    }

    protected void setupPhoneNumberView() {
        mPhoneNumber = "";

        mKeyboard = (NumericKeyboard) findViewById(R.id.numericKeyboard);
        mKeyboard.getPrimaryButton().setText(R.string.app_next_action);
        mKeyboard.getSecondaryButton().setText(R.string.app_delete_action);

        mKeyboard.setVisibility(View.VISIBLE);
        mButtons = new View[] { mKeyboard };

        mPhoneDescription = (TextView) findViewById(R.id.phoneDescription);
        mPhoneDescription.setText(R.string.login_enableApp_phone_description_label);

        mSelectAgreementButton = (Button) findViewById(R.id.selectAgreement);
        mSelectAgreementButton.setText(R.string.agreements_changeAgreement_label);

        final UserAndAgreement[] agreements = (UserAndAgreement[]) MobilebankApplication.getMobilbankApplication()
                .getAgreements();
        // With no agreements or only one, the change-agreement button is hidden.
        if (agreements != null && agreements.length > 1) {
            mSelectAgreementButton.setVisibility(View.VISIBLE);
            mSelectAgreementButton.setOnClickListener((v) -> mCallback.onSelectAgreement());
        } else {
            mSelectAgreementButton.setVisibility(View.GONE);
        }

        mDefaultPhoneNumberCountryCode = "+" + getBankConfiguration().getMsisdnCountryCode();
        mCountryCodeFormattedEditText = (EditText) findViewById(R.id.countryCodeFormatted);
        mCountryCodeFormattedEditText.setHintTextColor(getResources().getColorStateList(dk.daldelia.android.R.drawable.numeric_input_hint_color));
        mCountryCodeFormattedEditText.setTypeface(Typeface.MONOSPACE);
        mCountryCodeFormattedEditText.setInputType(InputType.TYPE_NULL); // disable default keyboard
        mCountryCodeFormattedEditText.setText(mDefaultPhoneNumberCountryCode);
        // On focus the field is cleared. On leaving, an empty field gets the default back, and
        // otherwise leading zeros are stripped and "+" is added, for example "045" becomes "+45".
        mCountryCodeFormattedEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                mCountryCodeFormattedEditText.setText("");
            } else {
                if (mCountryCodeFormattedEditText.getText().length() == 0) {
                    mCountryCodeFormattedEditText.setText(mDefaultPhoneNumberCountryCode);
                } else {
                    String currentText = mCountryCodeFormattedEditText.getText().toString();
                    currentText = "+" + currentText.replaceFirst(REQEXP_LEADING_ZEROS, "");
                    mCountryCodeFormattedEditText.setText(currentText);
                }
            }
        });

        mPhoneFormattedEditText = (EditText) findViewById(R.id.phoneFormatted);
        mPhoneFormattedEditText.setHintTextColor(getResources().getColorStateList(dk.daldelia.android.R.drawable.numeric_input_hint_color));
        mPhoneFormattedEditText.setTypeface(Typeface.MONOSPACE);
        mPhoneFormattedEditText.setInputType(InputType.TYPE_NULL); // disable default keyboard

        // focus NP input for cursor
        mPhoneFormattedEditText.requestFocus();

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
                confirmPhoneNumber();
            }

            @Override
            public void onSecondaryLongPressed() {
                deleteAll();
            }

            /**
             * Add number to the focused input. The phone number is confirmed once its length
             * is equal to {@link #PHONE_NUMBER_LENGTH}; a full country code moves focus to the phone number.
             */
            private void add(final int number) {

                // Focus decides which field receives the digit.
                if(mPhoneFormattedEditText.isFocused()) {
                    if (mPhoneNumber.length() < PHONE_NUMBER_LENGTH) {
                        mPhoneNumber += Integer.toString(number);

                        mPhoneFormattedEditText.setText(mPhoneNumber);
                        updateButtonState();

                        if (mPhoneNumber.length() == PHONE_NUMBER_LENGTH) {
                            confirmPhoneNumber();
                        }
                    }
                } else {
                    String currentText = mCountryCodeFormattedEditText.getText().toString();
                    // For example, typed "45" plus 1 gives "451", which reaches the limit and
                    // moves focus. Moving focus makes the listener rewrite the field as "+451".
                    if (currentText.length() < COUNTRYCODE_MAX_LENGTH) {
                        currentText = currentText + Integer.toString(number);
                        mCountryCodeFormattedEditText.setText(currentText);
                        if(currentText.length() == COUNTRYCODE_MAX_LENGTH){
                            mPhoneFormattedEditText.requestFocus();
                        }
                    }
                }
            }

            /**
             * Delete last character in the NP input.
             */
            private void delete() {
                // This always removes from the phone number, even while the country code has
                // focus. mPhoneNumber must be non-empty, because substring(0, -1) throws.
                mPhoneNumber = mPhoneNumber.substring(0, mPhoneNumber.length() - 1);
                mPhoneFormattedEditText.setText(mPhoneNumber);
                updateButtonState();
            }

            /**
             * Delete all character in the NP input.
             */
            private void deleteAll() {
                // Clears only the phone number. The country code keeps its current value.
                reset();
            }
        });
    }

    private void reset() {
        mPhoneNumber = "";
        mPhoneFormattedEditText.setText("");
        updateButtonState();
        mPhoneFormattedEditText.requestFocus();
    }

    private void updateButtonState() {
        mKeyboard.getSecondaryButton().setEnabled(mPhoneNumber.length() > 0);
        mKeyboard.getPrimaryButton().setEnabled(mPhoneNumber.length() > 0);
    }

    private void confirmPhoneNumber() {
        // Stays disabled until done re-evaluates the buttons through updateButtonState.
        mKeyboard.getPrimaryButton().setEnabled(false);
        // Leaving the country code field lets its focus listener format the code first.
        if (mCountryCodeFormattedEditText.isFocused()) {
            mPhoneFormattedEditText.requestFocus();
        }
        // The combined number is the formatted code followed by the digits, for example "+45" and
        // "12345678" give "+4512345678".
        verifyPhoneNumber(mCountryCodeFormattedEditText.getText().toString() + mPhoneNumber);
    }

    /**
     * Verify the phone number and send an OTP to the phone.
     */
    private void verifyPhoneNumber(final String phoneNumber) {
        // Returns early while another request is marked running, so a double confirm sends only
        // one request.
        if (isRunning()) {
            return;
        }
        running();
        showProgressIndicator();

        LoginService.verifyPhoneNumberAndSendOtp(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void response) {
                // The activity receives the same combined number that was sent to the service.
                mCallback.onPhoneNumberVerified(phoneNumber);
            }

            @Override
            public void done() {
                super.done();
                stopAndHideProgressIndicator();
                // After a failure this re-enables the buttons as long as digits remain, so the
                // user can retry.
                updateButtonState();
            }
        }, phoneNumber, Build.MODEL);
    }
}
