/*
 * Account movement list fragment that requests reservations only once: the first
 * requestReservations call sets reservationsRequested and returns true, and any later call returns
 * false.
 */
package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.account.model.Account;

public class DKAccountMovementListFragment extends AbstractAccountMovementListFragment
{
    /**
     * Arguments come from createInitialArgsBundle.
     */
    public static AbstractAccountMovementListFragment newInstance(final Account account, final boolean futurePaymentsEnabled, final boolean clearCache)
    {
        final AbstractAccountMovementListFragment fragment = new DKAccountMovementListFragment();
        fragment.setArguments(createInitialArgsBundle(account, futurePaymentsEnabled, clearCache));
        return fragment;
    }

    @Override
    protected boolean requestReservations()
    {
        if (reservationsRequested)
        {
            return false;
        }
        reservationsRequested = true;
        return true;
    }
}
