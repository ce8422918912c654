/*
 * Message step of the e-payment wizard: the status line mirrors the typed text and falls back to
 * the payment message label when the field is empty. Form-style navigation buttons are attached
 * once the view is created, and on resume focus follows whether the page is the one currently
 * visible.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;
import android.text.TextUtils;

import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.MessageFragment;
import dk.daldelia.android.wizard.NavigationButtonHandling;

/**
 * Contains the EditText for ePayment wizard
 */
public class EPaymentMessageFragment extends MessageFragment {

    public static EPaymentMessageFragment newInstance(String message, String hint, int maxLength, boolean singleLine) {
        EPaymentMessageFragment fragment = new EPaymentMessageFragment();
        Bundle args = newArguments(message, hint, maxLength, singleLine);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
    }

    @Override
    protected void changed() {
        super.changed();
        // For example, an empty field shows the payment message label, while "Rent" shows "Rent".
        getStatusText().setText(TextUtils.isEmpty(getEditText().getText().toString()) ? getString(R.string.payment_message_label) : getEditText().getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        handleKeyboard();
    }

    /**
     * Only the page the user can see takes focus, so a page that is visible but not shown to the
     * user does not keep the focus in the wizard.
     */
    private void handleKeyboard() {
        if (getUserVisibleHint()) {
            getEditText().requestFocus();
        } else {
            getEditText().clearFocus();
        }
    }
}
