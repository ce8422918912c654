/*
 * Movement list for one account that fetches reservations at most once per fragment instance, and
 * never for shared favourite accounts.
 */
package dk.daldelia.android.accounttransaction;

import android.os.Bundle;

import dk.daldelia.android.account.model.Account;

/**
 * Creation goes through newInstance, which uses the base class helper to build the argument
 * bundle.
 */
public class NOAccountMovementListFragment extends AbstractAccountMovementListFragment {

	/**
	 * Factory method for a new movement list fragment.
	 *
	 * @return new instance of NOAccountMovementListFragment
	 */
    public static AbstractAccountMovementListFragment newInstance(final Account account,
                                                                  final boolean loadFuturePaymentsEnabled, final boolean isCreditCard,
                                                                  final boolean isSharedFavouriteAccount, final boolean clearCache) {
        final AbstractAccountMovementListFragment fragment = new NOAccountMovementListFragment();
        fragment.setArguments(createInitialArgsBundle(account, loadFuturePaymentsEnabled,
                isCreditCard, isSharedFavouriteAccount, clearCache));
        return fragment;
    }

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Shared favourite accounts always return false. Otherwise the first call sets the inherited
	 * flag and returns true, and every later call returns false.
	 */
	@Override
	protected boolean requestReservations() {
		if (isSharedFavouriteAccount()) {
			return false;
		} else if (reservationsRequested) {
			return false;
		} else {
			reservationsRequested = true;
			return true;
		}
	}
}
