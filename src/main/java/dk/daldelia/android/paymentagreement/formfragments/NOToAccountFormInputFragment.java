/*
 * A to-account picker variant that keeps its state in the fragment arguments. The factory methods
 * store the sender and receiver account numbers and an account type, which defaults to credit.
 * getAccountsFromResponse then uses that type to choose which list from the loaded response is
 * shown. A selection writes the chosen id back into the arguments before telling the listener. The
 * numeric dialer container is hidden once the activity exists, so picking from the list is the
 * only way to choose.
 */
package dk.daldelia.android.paymentagreement.formfragments;

import android.os.Bundle;
import android.view.View;

import dk.daldelia.android.account.WizardAccountFragment;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.paymentagreement.R;

public class NOToAccountFormInputFragment extends AbstractToAccountFormInputFragment {

    /**
     * Prefixed with the class name so it does not collide with keys the base class stores in the
     * same bundle.
     */
    private static final String DATA_ACCOUNT_TYPE = NOToAccountFormInputFragment.class.getName() + "DATA_ACCOUNT_TYPE";

    public static NOToAccountFormInputFragment newInstance(String senderAccountNo, String receiverAccountNo) {
        return newInstance(senderAccountNo, receiverAccountNo, WizardAccountFragment.AccountType.credit);
    }

    public static NOToAccountFormInputFragment newInstance(String senderAccountNo, String receiverAccountNo,
                                                           WizardAccountFragment.AccountType accountType) {
        Bundle args = new Bundle();
        args.putString(DATA_RECEIVER_ACCOUNT_NO, receiverAccountNo);
        args.putString(DATA_SENDER_ACCOUNT_NO, senderAccountNo);
        args.putSerializable(DATA_ACCOUNT_TYPE, accountType);

        NOToAccountFormInputFragment fragment = new NOToAccountFormInputFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViewById(R.id.numberDialerContainer).setVisibility(View.GONE);
    }

    @Override
    AccountImpl[] getAccountsFromResponse(AccountsResponse accountsResponse) {
        WizardAccountFragment.AccountType accountType = (WizardAccountFragment.AccountType) getArguments().getSerializable(DATA_ACCOUNT_TYPE);
        // A type not matched by a case falls through the default label into debit and returns the
        // debit accounts.
        switch (accountType) {
            default:
            case debit:
                return accountsResponse.getDebetAccounts();
            case credit:
                return accountsResponse.getAllCreditableAccounts();
            case all:
                return accountsResponse.getAccounts();
        }
    }

    @Override
    String getSelectedAccountId() {
        return getArguments().getString(DATA_RECEIVER_ACCOUNT_NO);
    }

    @Override
    void sharedAgreementAccountsLoaded() {
        hideLoadmore();
    }

    @Override
    void onAccountSelected(Account account) {
        // Writing the id back into the arguments makes getSelectedAccountId return the new choice,
        // including after the fragment is recreated.
        getArguments().putString(DATA_RECEIVER_ACCOUNT_NO, account.getId());
        getListener().onToAccountSelected(account.getId(), null);
    }

    @Override
    void accountsLoaded() {

    }

    @Override
    String getmCreditorName() {
        return null;
    }
}
