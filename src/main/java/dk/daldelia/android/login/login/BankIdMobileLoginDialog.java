/*
 * Wraps a non-cancelable AlertDialog whose message comes from the arguments written by
 * newInstance, with one Cancel button. The hosting activity must implement LoginDialogListener,
 * since onAttach casts the context to it. The flag mUserMayCancel is applied to the button in
 * onStart, checked again on every click, and can be changed while the dialog shows through
 * setUserMayCancel. Cancel dismisses the dialog first and only then calls loginCancelled.
 */
package dk.daldelia.android.login.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dk.daldelia.android.login.R;

/**
 * Progress dialog shown while the user confirms a mobile BankID login on the phone; cancelling is
 * allowed only while the login flow says so.
 */
public class BankIdMobileLoginDialog extends DialogFragment {

    private static final String DATA_TEXT = BankIdMobileLoginDialog.class.getName() + ".DATA_TEXT";

    public interface LoginDialogListener {
        void loginCancelled();
    }

    private LoginDialogListener mListener;
    private boolean mUserMayCancel = true;

    public static BankIdMobileLoginDialog newInstance(String text) {
        final BankIdMobileLoginDialog dialog = new BankIdMobileLoginDialog();
        final Bundle args = new Bundle();
        args.putString(DATA_TEXT, text);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the hosting activity does not implement
        // LoginDialogListener.
        mListener = (LoginDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps do not close the dialog, so the Cancel button below is the
        // only way the user can end it.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.login_loading_label)
                .setMessage(requireArguments().getString(DATA_TEXT))
                .setNegativeButton(R.string.app_cancel_action, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        // The buttons exist only once the dialog is shown, which is why the flag is applied here
        // and not in onCreateDialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(mUserMayCancel);
        // Replacing the button's own click listener stops AlertDialog from dismissing on every
        // tap, so a tap while cancelling is not allowed leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUserMayCancel) {
                    dismiss();
                    mListener.loginCancelled();
                }
            }
        });
    }

    public void setUserMayCancel(boolean userMayCancel) {
        mUserMayCancel = userMayCancel;
        final AlertDialog dialog = (AlertDialog) getDialog();
        // Before onCreateDialog getDialog is null, and before the dialog is shown the button is
        // null; in both cases only the flag is stored and onStart applies it later.
        if (dialog != null && dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(userMayCancel);
        }
    }
}
