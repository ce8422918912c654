/*
 * Lets the user type a new PIN twice on an on-screen numeric keyboard and submits it, either as a
 * change that also sends the old PIN or as a first-time set, depending on the type the chosen
 * factory stores in the arguments. Digits go to the first field until it reports valid input, then
 * to the repeat field. Backspace works on the repeat field first while it holds digits. The
 * confirm button is enabled only when the repeat input is valid and equals the first input. The
 * isRunning()/running()/stopped() calls keep a second request from starting while one is in
 * flight.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.ui.NumericInputEditText;

public class ChangePinFragment extends AbstractTaskFragment {

    /**
     * Implemented by the hosting activity; onPinChanged is called after the success of either
     * service call, never on error.
     */
    public interface Callback {
        void onPinChanged();
    }

    /**
     * Argument keys carry the class's simple name as a prefix so they cannot collide with other
     * keys in the same Bundle.
     */
    private static final String DATA_OLD_PASSWORD = ChangePinFragment.class.getSimpleName() + ".oldPin";
    private static final String DATA_CHANGE_PIN_TYPE = ChangePinFragment.class.getSimpleName() + ".changePinType";
    /**
     * Read from the arguments in onActivityCreated, so changePin relies on that method having run
     * first.
     */
    private ChangePinType changePinType;

    private Callback mCallback;
    private NumericKeyboard mKeyboard;
    private NumericInputEditText mPincodeWidget;
    private NumericInputEditText mPincodeRepeatWidget;
    CheckBox mCheckboxRemember = null;

    /**
     * Factory for changing an existing PIN: the old PIN is kept in the arguments so getOldPin can
     * pass it to LoginService.changePin alongside the new one.
     */
    public static ChangePinFragment newInstance(String oldPassword) {
        ChangePinFragment fragment = new ChangePinFragment();
        Bundle args = new Bundle();
        args.putString(DATA_OLD_PASSWORD, oldPassword);
        args.putSerializable(DATA_CHANGE_PIN_TYPE, ChangePinType.CHANGE_PIN);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for setting a PIN when there is no old one: nothing is stored under
     * DATA_OLD_PASSWORD, so only the SET_PIN branch of changePin uses this instance.
     */
    public static ChangePinFragment newInstance() {
        ChangePinFragment fragment = new ChangePinFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_CHANGE_PIN_TYPE, ChangePinType.SET_PIN);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement Callback, so
        // every host must implement it.
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_change_pin_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mKeyboard = (NumericKeyboard) findViewById(R.id.numericKeyboard);
        // The secondary key serves as delete. Both keys start disabled because both fields start
        // empty.
        mKeyboard.getSecondaryButton().setText(R.string.app_delete_action);
        mKeyboard.getSecondaryButton().setEnabled(false);
        mKeyboard.getPrimaryButton().setEnabled(false);

        mKeyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {
            @Override
            public void onNumericPressed(int value, String lastInput, String allInput) {
                // The target field is chosen again on every press. The digit that makes the first
                // field valid still lands in it, and the next digit goes to the repeat field.
                getWidgetForInput().appendValue(String.valueOf(value));
                getWidgetForInput().requestFocus();
            }

            @Override
            public void onNumericLongPressed(int value, String lastInput, String allInput) {
                // NOP
            }

            @Override
            public void onPrimaryPressed() {
                // Disabled before the call so a second tap cannot submit twice. In the SET_PIN
                // flow, cancel re-enables it.
                mKeyboard.getPrimaryButton().setEnabled(false);
                // Only the first field's value is sent; the repeat field was already checked equal
                // to it when the button was enabled.
                changePin(mPincodeWidget.getInput());
            }

            @Override
            public void onSecondaryPressed() {
                // Deletes from the repeat field while it has digits, otherwise from the first
                // field. Repeated presses therefore empty the repeat field before touching the
                // first field.
                NumericInputEditText widget = getInputForDelete();
                widget.delete();
                widget.requestFocus();
            }

            @Override
            public void onSecondaryLongPressed() {
                // A long press clears both fields at once instead of one digit.
                resetAllInput();
            }
        });

        mPincodeWidget = (NumericInputEditText) findViewById(R.id.pincodeWidget);
        // Delete is enabled from the first field's length alone. Since the repeat field only fills
        // after the first is valid, the first field is non-empty whenever either field has digits.
        mPincodeWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // delete enabled if input
                mKeyboard.getSecondaryButton().setEnabled(input.length() > 0);
            }
        });

        mPincodeRepeatWidget = (NumericInputEditText) findViewById(R.id.pincodeRepeatWidget);
        mPincodeRepeatWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // Example: first "1234", repeat "1234" and valid gives enabled; repeat "1235"
                // gives disabled, as does a repeat input that is not yet valid.
                boolean enable = false;
                if (mPincodeRepeatWidget.isInputValid()) {
                    enable = mPincodeRepeatWidget.getInput().equals(mPincodeWidget.getInput());
                }
                mKeyboard.getPrimaryButton().setEnabled(enable);
            }
        });
        // Must be set before the first confirm press, because changePin branches on it.
        changePinType = (ChangePinType) getArguments().getSerializable(DATA_CHANGE_PIN_TYPE);
        // On a fresh start this focuses the first field; if it already holds valid input, the
        // repeat field gets focus instead.
        getWidgetForInput().requestFocus();
    }

    // used for keyboard input
    private NumericInputEditText getWidgetForInput() {
        // Once the first field is valid, all further digits go to the repeat field.
        if (mPincodeWidget.isInputValid()) {
            return mPincodeRepeatWidget;
        } else {
            return mPincodeWidget;
        }
    }

    // used for keyboard backspace
    private NumericInputEditText getInputForDelete() {
        // TextUtils.isEmpty treats both null and "" as empty, so a null input also falls back to
        // the first field.
        if (!TextUtils.isEmpty(mPincodeRepeatWidget.getInput())) {
            return mPincodeRepeatWidget;
        } else {
            return mPincodeWidget;
        }
    }

    /**
     * Refocuses through getWidgetForInput so focus lands on whichever field takes input after the
     * reset.
     */
    private void resetAllInput() {
        mPincodeWidget.resetInput();
        mPincodeRepeatWidget.resetInput();
        getWidgetForInput().requestFocus();
    }

    private void changePin(final String newPincode) {
        // Ignores the press while a request is in flight; stopped() in each listener's done()
        // allows the next one.
        if (isRunning()) {
            return;
        }
        running();
        showProgressIndicator();

        // CHANGE_PIN sends the old and new PIN and receives the refreshed agreements.
        if (changePinType.equals(ChangePinType.CHANGE_PIN)) {
            LoginService.changePin(new AbstractResponseListener<UserAndAgreement[]>(this) {
                @Override
                public void success(UserAndAgreement[] agreements) {
                    // The agreements are stored on the application before the host is told, so the
                    // host sees the updated ones.
                    getMobilbankApplication().setAgreements(agreements);
                    mCallback.onPinChanged();
                }

                @Override
                public void error(NetworkError error, UserAndAgreement[] transactionToken) {
                    // Base error handling runs first, then both fields are cleared so the user
                    // retypes the PIN from scratch.
                    super.error(error, transactionToken);
                    resetAllInput();
                }

                @Override
                public void done() {
                    // Clears the running state and hides the progress indicator shown before the
                    // call.
                    super.done();
                    stopped();
                    hideProgressIndicator();
                }
            }, getOldPin(), newPincode);

        } else if (changePinType.equals(ChangePinType.SET_PIN)) {

            // SET_PIN sends only the new PIN and receives a StatusMessage instead of agreements.
            LoginService.setPin(new AbstractTransactionResponseListener(this) {
                @Override
                public void success(StatusMessage message) {
                    mCallback.onPinChanged();
                }

                @Override
                public void cancel() {
                    // On cancel the typed PIN is kept and confirm is re-enabled, so the user can
                    // submit again without retyping.
                    mKeyboard.getPrimaryButton().setEnabled(true);
                    super.cancel();
                }

                @Override
                public void error(NetworkError error, StatusMessage message) {
                    super.error(error, message);
                    resetAllInput();
                }

                @Override
                public void done() {
                    super.done();
                    stopped();
                    hideProgressIndicator();
                }
            }, newPincode);
        }
    }

    /**
     * Returns null for an instance made by the no-argument newInstance.
     */
    private String getOldPin() {
        return getArguments().getString(DATA_OLD_PASSWORD);

    }
}
