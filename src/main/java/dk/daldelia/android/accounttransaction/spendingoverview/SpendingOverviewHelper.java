package dk.daldelia.android.accounttransaction.spendingoverview;

import dk.daldelia.android.account.model.Account;

import java.util.ArrayList;

/**
 * Utility class for SpendingOverview.
 */
public class SpendingOverviewHelper {

    /**
     * Gets a list of all accounts that are included in spending
     *
     * @param accounts array to filter
     * @return non-null
     */
    public static ArrayList<Account> getAvailableAccounts(Account[] accounts) {
        // The result is never null; a null input gives an empty list.
        ArrayList<Account> availableAccounts = new ArrayList<>();

        if (accounts == null) {
            return availableAccounts;
        }

        for (Account account : accounts) {
            if (account.includedInSpending()) {
                availableAccounts.add(account);
            }
        }

        return availableAccounts;
    }
}
