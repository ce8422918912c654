/*
 * Collects a PIN and an SMS code in an alert dialog and hands them to the listener inherited from
 * AbstractSigningFragment. newInstance stores a disabled flag in the arguments. onStart installs
 * the button handlers and applies that flag, and otpReadyforInput turns input on once the code has
 * been sent. Submitting, asking for a new code and the send callback all switch the same views
 * through setInputEnabled, which also swaps the progress indicator.
 */
package dk.daldelia.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog asking for the PIN and the SMS code of an OTP signing. It waits, disabled, until the OTP
 * has been sent, and can ask for a new SMS code.
 */
public class OtpFragmentDialog extends AbstractSigningFragment {

    private EditText pinView;
    private EditText smsView;

    public static OtpFragmentDialog newInstance() {
        OtpFragmentDialog fragment = new OtpFragmentDialog();
        Bundle args = new Bundle();
        // onStart reads this flag, so the fields and the sign and new-code buttons start disabled
        // with the progress indicator shown.
        args.putBoolean(DATA_IS_ENABLED, false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.otp_fragment_dialog, null);
        pinView = root.findViewById(R.id.otpPin);
        smsView = root.findViewById(R.id.otpSms);

        // The buttons get their real handlers in onStart, so a click does not always close the
        // dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sign_otp_title)
                .setView(root)
                .setPositiveButton(R.string.sign_otp_sign_action, null)
                .setNegativeButton(R.string.app_cancel_action, null)
                .setNeutralButton(R.string.sign_otp_newCode_action, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinView.getText().toString();
                String sms = smsView.getText().toString();
                // An empty field gets the focus instead of a submit. The PIN is checked first, so
                // with both fields empty the PIN field is focused.
                if (TextUtils.isEmpty(pin)) {
                    pinView.requestFocus();
                } else if (TextUtils.isEmpty(sms)) {
                    smsView.requestFocus();
                } else {
                    // Input stays off with the progress shown while the listener handles the
                    // codes; only another call such as otpReadyforInput enables it again.
                    setInputEnabled(false);
                    listener.otpSubmitted(pin, sms, OTP_DISMISS_CODE);
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isCancable returns false the press does nothing and the dialog stays open.
                if (isCancable()) {
                    dismiss();
                    listener.otpCancelled();
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables both through setEnabled and through the views, and wipes the old SMS
                // code, before the listener is asked for a new one.
                setEnabled(false);
                setInputEnabled(false);
                smsView.setText(null);
                listener.requestOtp();
            }
        });
        // Runs on every start, so a dialog that is shown again gets the state held in the
        // arguments.
        setInputEnabled(getArguments().getBoolean(DATA_IS_ENABLED));
    }

    @Override
    public void otpReadyforInput() {
        setEnabled(true);
        // Before the dialog shows, onStart applies the stored enabled flag.
        if (getDialog() != null && getDialog().isShowing()) {
            setInputEnabled(true);
            pinView.requestFocus();
        }
    }

    /**
     * Switches the two fields and the sign and new-code buttons together, while cancel stays
     * usable. The dialog must already exist, so callers wait until onStart or check getDialog
     * first.
     */
    private void setInputEnabled(boolean enabled) {
        pinView.setEnabled(enabled);
        smsView.setEnabled(enabled);
        final AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(enabled);
        if (enabled) {
            hideProgressIndicator();
        } else {
            showProgressIndicator();
        }
    }
}
