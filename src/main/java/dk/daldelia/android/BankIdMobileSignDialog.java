package dk.daldelia.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog shown while the user signs with BankID on the mobile; cancelling stops the waiting.
 */
public class BankIdMobileSignDialog extends AbstractSigningFragment {

    public static BankIdMobileSignDialog newInstance() {
        return new BankIdMobileSignDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing null as the parent is fine here, because the AlertDialog lays out the view
        // itself.
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_bankid_mobile_sign, null);
        // The cancel button gets its real handler in onStart.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sign_bankidmobile_dialog_title)
                .setView(root)
                .setNegativeButton(R.string.app_cancel_action, null)
                .create();
    }

    @Override
    public void onStart() {
        // The buttons exist only once the dialog is shown in super.onStart. Replacing the listener
        // also stops AlertDialog from dismissing on its own.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When cancelling is not allowed, the tap does nothing and the dialog stays open.
                if (isCancable()) {
                    // The dialog closes before the listener is told about the cancel.
                    dismiss();
                    listener.otpCancelled();
                }
            }
        });
    }

    @Override
    public void otpReadyforInput() {
        // Nothing to enter here: the user confirms in the BankID app while the dialog shows its
        // progress until the collect ends.
    }
}
