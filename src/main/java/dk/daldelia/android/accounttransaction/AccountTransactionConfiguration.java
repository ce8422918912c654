package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;

/**
 * Feature switches and saved states for the account transaction screens, set once for the whole
 * app through AccountTransactionConfigurationProvider.
 */
public interface AccountTransactionConfiguration {

    /**
     * Read for every row in getView; it, the liquidity zone flag and touch exploration decide
     * whether the spending circle is shown.
     */
    boolean isSpendingOverviewEnabled();

    boolean isSpendingOverviewServiceConfigurationEnabled();

    AbstractAccountMovementListFragment.State getAbstractAccountMovementListFragmentState();

    AccountMovementActivity.State getAccountMovementState();

    /**
     * If this is an shared agreement account
     */
    boolean isSharedAgreementsAccount();

    /**
     * Spending overview service configuration
     */
    SpendingOverviewService.State getSpendingOverviewServiceState();

    /**
     * Intent used to start the signup activity
     */
    public Intent getSignupIntent(Context context);

}
