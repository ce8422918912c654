package dk.daldelia.android.paymentagreement.formfragments;

import android.os.Bundle;
import android.text.TextUtils;

import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.service.AccountService;

public class FromAccountFormInputFragment extends AbstractFromAccountFormInputFragment {

    /**
     * Creates a new debit {@link FromAccountFormInputFragment} initialized with the selected account, or the default
     * payment account if none is selected. Clicks on the account with the receiver account number are ignored.
     *
     * @param selectedAccountId id of the preselected account
     * @param receiverAccountNo id of the receiving account
     * @return the new fragment
     */
    public static FromAccountFormInputFragment newInstance(final String selectedAccountId, final String receiverAccountNo) {
        // A debit account is used, so an empty id falls back to the default payment account.
        return newInstance(selectedAccountId, AccountType.debit, receiverAccountNo);
    }

    public static FromAccountFormInputFragment newInstance(final String selectedAccountId) {
        // With an empty receiver account, no real account id can match, so no click is ignored.
        return newInstance(selectedAccountId, AccountType.debit, "");
    }

    public static FromAccountFormInputFragment newInstance(final String selectedAccountId,
                                                           final AccountType accountType, final String receiverAccountNo) {
        final FromAccountFormInputFragment fragment = new FromAccountFormInputFragment();
        // The fallback to the default payment account only applies to debit accounts. Other types
        // keep the given id, even if it is empty.
        final String actualAccount = (accountType == AccountType.debit && TextUtils.isEmpty(selectedAccountId)) ?
                AccountService.getDefaultPaymentAccountId() :
                selectedAccountId;
        final Bundle arguments = new Bundle();
        arguments.putString(DATA_SELECTED_ACCOUNT_ID, actualAccount);
        arguments.putSerializable(DATA_ACCOUNT_TYPE, accountType);
        arguments.putString(DATA_RECEIVER_ACCOUNT_ID, receiverAccountNo);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onItemClicked(final AccountImpl accountRecord) {
        // Ignore a click on the receiver account
        if (accountRecord.getId().equals(getArguments().getString(DATA_RECEIVER_ACCOUNT_ID))) {
            return;
        }
        mListener.onFromAccountSelected(accountRecord);
    }
}
