/*
 * Amount step of the e-payment wizard, built on the shared amount fragment: an amount is valid
 * only when it is above zero, and the keyboard's secondary button is enabled only while it is
 * valid.
 */
package dk.daldelia.android.payment.epayment;

import android.os.Bundle;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.sharedpayment.AbstractAmountFragment;

public class EPaymentAmountFragment extends AbstractAmountFragment {

    public static EPaymentAmountFragment newInstance(long numericAmount, Account account) {
        EPaymentAmountFragment fragment = new EPaymentAmountFragment();
        Bundle args = newArguments(account, numericAmount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
    }

    @Override
    protected void setAccount(Account account) {
        // With an account the status shows the new-balance label and a limit is defined; with a
        // null account it shows the hint label and no limit applies.
        getStatus().setText(account != null ? R.string.epayment_amountNewBalance_label
                : R.string.epayment_amountHint_label);
        super.setAccount(account);
        setLimitDefined(account != null);
    }

    @Override
    protected void changed() {
        // Runs after every amount change, so the button follows the current value; for example, 0
        // disables it and 1 enables it.
        getKeyboard().getSecondaryButton().setEnabled(isValid());
    }

    @Override
    protected boolean isValid() {
        return getNumericAmount() > 0;
    }
}
