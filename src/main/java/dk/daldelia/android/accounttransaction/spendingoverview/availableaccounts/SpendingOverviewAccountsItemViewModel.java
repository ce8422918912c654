/*
 * Pairs an Account with a selection flag for one dialog row. The flag starts from
 * includedInSpending, and later toggles change only this flag, never the Account itself.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.availableaccounts;

import dk.daldelia.android.account.model.Account;

public class SpendingOverviewAccountsItemViewModel {
    private boolean isSelected;
    private Account mAccount;


    public SpendingOverviewAccountsItemViewModel (Account account) {

        mAccount = account;
        // Starting from the account's current inclusion makes the first tap invert what the server
        // reported.
        isSelected = account.includedInSpending();
    }


    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean value) {
        isSelected = value;
    }

    public String getFormattedId(){
        return mAccount.getFormattedId();
    }

    public String getName() {
        return mAccount.getOwnName();
    }

    public Account getOriginalAccount(){
        return mAccount;
    }

}
