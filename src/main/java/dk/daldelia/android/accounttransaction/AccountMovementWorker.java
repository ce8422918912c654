/*
 * A worker that loads account lists for its Callback: either the user's own accounts or the
 * accounts of one shared-agreement group chosen by index. It can also invalidate the cached
 * "accounts" data. The isRunning, running and stopped calls from AbstractWorker stop a second load
 * from starting while one is in flight. Each load passes its result to setAccounts on success and
 * calls done() when it finishes. onWorkerReady fires only on the first onActivityCreated of an
 * instance.
 */
package dk.daldelia.android.accounttransaction;

import android.os.Bundle;
import android.util.Log;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.NetworkError;

import java.util.ArrayList;

public class AccountMovementWorker extends AbstractWorker<AccountMovementWorker.Callback> {


    private final static String TAG = AccountMovementWorker.class.getSimpleName() + "_TAG";
    /**
     * A per-instance flag, so onWorkerReady is sent once per worker object and not again when the
     * host activity is recreated.
     */
    boolean first = true;

    static AccountMovementWorker newInstance() {
        return new AccountMovementWorker();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (first) {
            first = false;
            if (hasCallback()) {
                getCallback().onWorkerReady();
            }
        }
    }

    /**
     * A negative index loads the user's own accounts, and zero or above selects a shared-agreement
     * group. A call made while a load is running returns at once, with no setAccounts or done for
     * that call.
     */
    protected void getAccounts(final int chosenIndex) {

        if (isRunning()) {
            return;
        }

        running();
        if (chosenIndex < 0) {
            getAccounts();
        } else {
            getSharedAgreementAccounts(chosenIndex);
        }
    }

    private void getAccounts() {

        AccountService.getAccounts(new AbstractResponseListener<AccountsResponse>(this) {

            @Override
            public void success(AccountsResponse response) {
                // A null response is passed on as a null array rather than an empty one.
                AccountImpl[] accounts = response != null ? response.getAccounts() : null;
                if (hasCallback()) {
                    getCallback().setAccounts(accounts);
                }
            }

            @Override
            public void done() {
                // The worker is marked stopped before the callback's done(), so done() can start
                // another load without being dropped by the isRunning check.
                stopped();
                if (hasCallback()) {
                    getCallback().done();
                }
            }
        });
    }


    private void getSharedAgreementAccounts(final int chosenIndex) {
        // A negative index yields an empty list and clears the running state without any request.
        if (chosenIndex < 0) {
            stopped();
            if (hasCallback()) {
                getCallback().setAccounts(new SharedAgreementAccount[0]);
            }
            return;
        }

        AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this) {
            @Override
            public void success(SharedAgreementGroups result) {

                SharedAgreementAccount[] accounts;
                if (result == null) {
                    accounts = new SharedAgreementAccount[0];
                } else {
                    // chosenIndex must be within the group list. Index 2 picks the third group,
                    // and an index past the end throws ArrayIndexOutOfBoundsException.
                    accounts = result.getSharedAgreementGroupList()[chosenIndex].getAccountModelList();
                }

                // A group with no account list is reported as an empty array, never null.
                if (accounts == null) {
                    accounts = new SharedAgreementAccount[0];
                }

                if (hasCallback()) {
                    getCallback().setAccounts(accounts);
                }
            }

            @Override
            public void done() {
                stopped();
                if (hasCallback()) {
                    getCallback().done();
                }
            }
        });

    }
    /**
     * Invalidates cached responses for the "accounts" URL so the next load fetches fresh data. A
     * failure is only logged, and onAccountCacheCleared is still called from done().
     */
    protected void clearAccountCache() {

        ArrayList<String> urls = new ArrayList<>();
        urls.add("accounts");
        CoreService.invalidateCache(new AbstractResponseListener<Void>(this) {
            @Override
            public void success(Void result) { }

            @Override
            public void error(NetworkError error, Void result) {
                Log.e(TAG, "Error invalidating cache");
            }

            @Override
            public void done() {
                if (hasCallback()) {
                    getCallback().onAccountCacheCleared();
                }
                stopped();
            }
        }, urls);
    }

    interface Callback {
        void setAccounts(AccountImpl[] accounts);

        void done();

        void onAccountCacheCleared();

        void onWorkerReady();
    }
}
