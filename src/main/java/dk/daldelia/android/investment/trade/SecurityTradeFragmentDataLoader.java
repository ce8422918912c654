/*
 * Starts independent network requests for the trade screen and forwards each result to one
 * listener. Custodies and security details are requested only when asked for; accounts, currencies
 * and extra details are requested on every creation. Each request's callback is an inner listener
 * that adds itself to a shared set of in-flight tasks in preExecute and removes itself in done.
 * Adding into an empty set fires onPreExecute, and emptying the set fires onDone, so the listener
 * sees one start and one finish around a whole batch. Errors go to onError per request, while the
 * task bookkeeping stays in done.
 */
package dk.daldelia.android.investment.trade;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.currency.service.CurrencyService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.SecurityDetailsService;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;

import java.util.HashSet;
import java.util.Set;

public class SecurityTradeFragmentDataLoader {

    private final SecurityTradeFragmentDataLoaderListener mSecurityTradeFragmentDataLoaderListener;
    /**
     * Holds one entry per request whose preExecute has run and whose done has not; isRunning and
     * checkDone both read only its emptiness.
     */
    private final Set<Object> mTasks = new HashSet<>();
    private final ActivityProvider mActivityProvider;
    private final SecurityModel mSecurity;

    /**
     * The constructor is private, so this factory is the way to get a loader, and it starts all
     * requests at once. Requests are started in the order shown, but results arrive in whatever
     * order the network delivers them, so listener callbacks must not depend on that order.
     */
    static SecurityTradeFragmentDataLoader createLoader(final SecurityModel securityModel, final ActivityProvider activityProvider,
                                                        final SecurityTradeFragmentDataLoaderListener securityTradeFragmentDataLoaderListener, boolean showSecurityDetails, boolean showCustodies) {
        SecurityTradeFragmentDataLoader m = new SecurityTradeFragmentDataLoader(securityModel, activityProvider, securityTradeFragmentDataLoaderListener);
        if (showCustodies) {
            m.loadCustodies();
        }
        if (showSecurityDetails) {
            m.loadSecurityDetails();
        }
        m.loadAccounts();
        m.getCurrencies();
        m.loadSecurityExtraDetails();
        return m;
    }

    private void loadCustodies() {
        CustodyService.getCustodies(new AbstractTradeResponseListener<CustodyModel[]>(mActivityProvider) {
            @Override
            public void success(CustodyModel[] result) {
                mSecurityTradeFragmentDataLoaderListener.onCustodiesLoaded(result);
            }
        });
    }

    /**
     * Public so a caller can refresh the extra details later. Because it goes through the same
     * task set, onPreExecute fires again only if no other request is still in flight.
     */
    public void loadSecurityExtraDetails() {
        SecurityDetailsService.getExtraDetails(new AbstractTradeResponseListener<SecurityExtraDetails>(mActivityProvider) {
            @Override
            public void success(SecurityExtraDetails result) {
                mSecurityTradeFragmentDataLoaderListener.onSecurityExtraDetailsLoaded(result);
            }
        }, mSecurity, true);
    }

    private void loadSecurityDetails() {
        SecurityDetailsService.getDetails(new AbstractTradeResponseListener<SecurityDetailsModel>(mActivityProvider) {
            @Override
            public void success(SecurityDetailsModel result) {
                mSecurityTradeFragmentDataLoaderListener.onSecurityDetailsLoaded(result);
            }
        }, mSecurity, false);
    }

    private void loadAccounts() {
        CustodyService.getAccounts(new AbstractTradeResponseListener<AccountsResponse>(mActivityProvider) {
            @Override
            public void success(AccountsResponse result) {
                mSecurityTradeFragmentDataLoaderListener.onAccountsLoaded(result);
            }
        });
    }

    /**
     * The activity is read from the provider at call time, so the provider must already have one
     * when the factory runs.
     */
    private void getCurrencies() {
        CurrencyService.getCurrencies(false, new AbstractTradeResponseListener<Currency[]>(mActivityProvider) {
            @Override
            public void success(Currency[] result) {
                mSecurityTradeFragmentDataLoaderListener.onCurrenciesLoaded(result);
            }
        }, 24, this.mActivityProvider.getTaskActivity());
    }

    private SecurityTradeFragmentDataLoader(final SecurityModel securityModel, final ActivityProvider activityProvider,
                                            final SecurityTradeFragmentDataLoaderListener securityTradeFragmentDataLoaderListener) {
        mSecurityTradeFragmentDataLoaderListener = securityTradeFragmentDataLoaderListener;
        mActivityProvider = activityProvider;
        mSecurity = securityModel;
    }

    /**
     * Called after each removal; with three requests started, the first two done calls leave
     * entries behind and only the third triggers onDone.
     */
    private void checkDone() {
        if (mTasks.isEmpty()) {
            mSecurityTradeFragmentDataLoaderListener.onDone();
        }
    }

    public boolean isRunning() {
        return !mTasks.isEmpty();
    }

    /**
     * A non-static inner class so each callback can reach the enclosing loader's task set and
     * listener.
     */
    abstract class AbstractTradeResponseListener<T> extends AbstractResponseListener<T> {

        public AbstractTradeResponseListener(ActivityProvider activityProvider) {
            super(activityProvider);
        }

        /**
         * The emptiness check must come before the add. For example, the first of five requests
         * sees an empty set and fires onPreExecute; the next four see a non-empty set and do not.
         */
        @Override
        public void preExecute() {
            super.preExecute();
            if (mTasks.isEmpty()) {
                mSecurityTradeFragmentDataLoaderListener.onPreExecute();
            }
            mTasks.add(this);
        }

        @Override
        public void done() {
            mTasks.remove(this);
            //we can be finished here
            checkDone();
        }

        /**
         * Reports the failure but leaves the task in the set; it leaves only through done, which
         * is what lets onDone still fire after an error.
         */
        @Override
        public void error(NetworkError networkError, T result) {
            super.error(networkError, result);
            mSecurityTradeFragmentDataLoaderListener.onError();
        }
    }

    /**
     * Callback contract for the trade screen: one method per loaded result, plus the batch start,
     * the batch finish and error notifications.
     */
    interface SecurityTradeFragmentDataLoaderListener {
        void onCustodiesLoaded(CustodyModel[] result);

        void onAccountsLoaded(AccountsResponse result);

        void onCurrenciesLoaded(Currency[] result);

        void onSecurityDetailsLoaded(SecurityDetailsModel result);

        void onSecurityExtraDetailsLoaded(SecurityExtraDetails result);

        void onError();

        void onDone();

        void onPreExecute();
    }
}
