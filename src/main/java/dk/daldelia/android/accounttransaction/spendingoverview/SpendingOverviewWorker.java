/*
 * Runs the spending-overview service requests and reports their results to a Callback held by
 * AbstractWorker. Each fetch method uses isRunning, running and stopped as a guard, so only one
 * request is in flight at a time. Results and failures reach the callback only when one is
 * attached.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.os.Bundle;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.EntityKey;

public class SpendingOverviewWorker extends AbstractWorker<SpendingOverviewWorker.Callback> {

	public static SpendingOverviewWorker newInstance() {
		return new SpendingOverviewWorker();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The callback hears onWorkerReady only after the activity is created, and not at all when
		// no callback is attached.
		super.onActivityCreated(savedInstanceState);
		if (hasCallback()) {
			getCallback().onWorkerReady();
		}
	}

	/**
	 * Fetch a new SpendingOverview from the service
	 */
	void getSpendingOverviewDefaultInterval() {
		// A call made while a request is marked running returns without doing anything, so
		// duplicate taps cannot start parallel requests.
		if (isRunning()) {
			return;
		} else {
			running();
		}
		SpendingOverviewService.getSpendingOverviewDefaultInterval(new AbstractResponseListener<SpendingOverview>(this) {
			@Override
			public void success(SpendingOverview result) {
				// The worker is marked stopped before the callback runs, so the callback can start
				// another fetch at once.
				stopped();
				if (hasCallback()) {
					getCallback().onSpendingOverviewSuccess(result);
				}
			}

			@Override
			public void error(NetworkError networkError, SpendingOverview result) {
				// The inherited error handling runs before the callback learns of the failure.
				super.error(networkError, result);
				if (hasCallback()) {
					getCallback().onSpendingOverviewFailed();
				}
			}

			@Override
			public void done() {
				stopped();
			}
		});
	}

	void getSpendingOverviewSpecificInterval(int offset, EntityKey entityKey) {
		if (isRunning()) {
			return;
		} else {
			running();
		}
		// offset, entityKey and the literal false go to the service unchanged.
		SpendingOverviewService.getSpendingOverview(new AbstractResponseListener<SpendingOverview>(this) {
			@Override
			public void success(SpendingOverview result) {
				stopped();
				if (hasCallback()) {
					getCallback().onSpendingOverviewSuccess(result);
				}
			}

			@Override
			public void error(NetworkError networkError, SpendingOverview result) {
				super.error(networkError, result);
				if (hasCallback()) {
					getCallback().onSpendingOverviewFailed();
				}
			}

			@Override
			public void done() {
				stopped();
			}
		}, offset, entityKey, false);
	}

	/**
	 * Fetch a new AvailableAccounts from the service
	 */
	void getAvailableAccounts() {
		if (isRunning()) {
			return;
		} else {
			running();
		}
		// Only success is handled here, and it passes on just the Account array from the response.
		SpendingOverviewService.getSpendingOverviewAvailableAccounts(new AbstractResponseListener<AccountsResponse>(this) {
			@Override
			public void success(AccountsResponse result) {
				stopped();
				if (hasCallback()) {
					getCallback().onAvailableAccountsSuccess(result.getAccounts());
				}
			}
		});
	}

	/**
	 * Callback interface to receive the fetched data
	 */
	public interface Callback {
		void onWorkerReady();

		void onSpendingOverviewSuccess(SpendingOverview spendingOverview);

		void onSpendingOverviewFailed();

		void onAvailableAccountsSuccess(Account[] availableAccounts);
	}

}
