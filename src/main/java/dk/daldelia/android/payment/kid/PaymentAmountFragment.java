package dk.daldelia.android.payment.kid;

import dk.daldelia.android.sharedpayment.AmountFragment;

/**
 * The amount page of the KID payment wizard: the amount with the new balance of the debtor account.
 */
public class PaymentAmountFragment extends AmountFragment {

    /**
     * Amount and debtor account go into the fragment arguments, so they are kept when the fragment
     * is recreated.
     */
    public static PaymentAmountFragment newInstance(long amount, String debtorAccountId) {
        final PaymentAmountFragment fragment = new PaymentAmountFragment();
        fragment.setArguments(getArguments(amount, debtorAccountId));
        return fragment;
    }
}
