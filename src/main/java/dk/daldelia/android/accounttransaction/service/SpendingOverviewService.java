/*
 * Fetches spending-overview data over REST and caches it in static fields: overviews per interval
 * index, plus the list of accounts eligible for the overview, alongside uncached calls for
 * recategorization categories and transactions per category. Each public method wraps a
 * package-private blocking call in an AbstractAsync task, so network work runs off the caller's
 * thread and results arrive through an IResponseListener. The two caches are shared by all callers
 * and are cleared by app events (agreement change, logout, successful OTP, transfers, account
 * reordering, and e-payments in NOState) wired up once in the static initializer. Clearing the
 * interval cache is broadcast to registered Callback listeners through onReset, and a
 * recategorization through onCategoryChanged.
 */
package dk.daldelia.android.accounttransaction.service;

import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.OnAccountOrderChanged;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.AccountTransactionConfigurationProvider;
import dk.daldelia.android.accounttransaction.model.ReCategorizationCategory;
import dk.daldelia.android.accounttransaction.model.ReCategorizationRequest;
import dk.daldelia.android.accounttransaction.model.ReCategorizationResponse;
import dk.daldelia.android.accounttransaction.model.RequestSpendingAccount;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.accounttransaction.model.SpendingOverviewTransactionRequest;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.EntityKey;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class SpendingOverviewService {
    /**
     * Identifier passed to SerialExecutor.getInstance by getSpendingOverview; it is derived from
     * the fully qualified class name.
     */
    private static final String SERIAL_EXECUTOR_ID = SpendingOverviewService.class.getName() + ".SERIAL_EXECUTOR_ID";
    /**
     * Sentinel index meaning the server should pick the default interval; such requests post an
     * empty EntityKey, and the result is cached under the index the server reports, never under
     * -1.
     */
    public static final int NON_SET_SPENDING_OVERVIEW_INTERVAL = -1;

    /**
     * Cache from interval index to overview; it is concurrent because background tasks fill it
     * while listener callbacks and other tasks clear it.
     */
    private static ConcurrentHashMap<Integer, SpendingOverview> mSpendingIntervals = new ConcurrentHashMap<>();
    /**
     * Cached eligible-accounts response; null means the next request goes to the server.
     */
    private static AccountsResponse mRestSpendingOvereviewAvailableAccountsResponse;

    static {
        // Runs once when the class is first loaded, so the reset listeners exist before any cache
        // can be filled; which State implementation registers them comes from the configuration
        // provider.
        AccountTransactionConfigurationProvider.getInstance().getSpendingOverviewServiceState().registerListeners();
    }

    /**
     * Agreement change clears both caches and notifies; logout clears both without notifying; OTP
     * and transfers clear only the interval cache and notify; account reordering drops only the
     * accounts cache.
     */
    public static class GenericState implements State {
        @Override
        public void registerListeners() {
            GenericListener.registerListener(new OnAgreementChangedListener() {
                @Override
                public void agreementChanged() {
                    resetAllAndNotify();
                }
            }, OnAgreementChangedListener.class);

            GenericListener.registerListener(new OnLogoutListener() {
                @Override
                public void loggedOut(SessionHandler originalSession) {
                    // Logout clears the caches directly instead of via resetAllAndNotify, so
                    // Callback listeners receive no onReset here.
                    mSpendingIntervals.clear();
                    resetAvailableAccounts();
                    // Also turns off the session's user-enabled spending overview flag.
                    AbstractService.getSessionHandler().setUserEnabledSpendingOverview(false);
                }
            }, OnLogoutListener.class);

            OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {
                @Override
                public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
                    resetSpendingOverviewDataAndNotify();
                }
            });

            GenericListener.registerListener(new OnTransferCreatedListener() {
                @Override
                public void transferCreated(TransferType transferType) {
                    resetSpendingOverviewDataAndNotify();
                }

                @Override
                public void giroCreated(TransferType transferType) {
                    resetSpendingOverviewDataAndNotify();
                }
            }, OnTransferCreatedListener.class);

            AccountService.registerOnAccountOrderChangedListener(new OnAccountOrderChanged() {
                @Override
                public void accountOrderChanged() {
                    // Only the accounts list is dropped; cached overviews and Callback listeners
                    // are left alone.
                    resetAvailableAccounts();
                }
            });
        }
    }

    /**
     * Adds e-payment handling on top of the generic listeners: a paid e-payment resets overview
     * data, while deletion and outboxing leave the caches as they are.
     */
    public static class NOState extends GenericState {
        @Override
        public void registerListeners() {
            // Keeps every generic registration before adding the e-payment one.
            super.registerListeners();

            GenericListener.registerListener(new OnEPaymentChanged() {
                @Override
                public void onEPaymentPayed() {
                    resetSpendingOverviewDataAndNotify();
                }

                @Override
                public void onEPaymentDeleted() {
                    // IGNORE
                }

                @Override
                public void onEPaymentOutboxed() {
                    // IGNORE
                }
            }, OnEPaymentChanged.class);
        }
    }

    public interface State {
        void registerListeners();
    }

    /**
     * Receives onReset after the interval cache was cleared by an event or a save, and
     * onCategoryChanged after a transaction was recategorized.
     */
    public interface Callback {
        void onReset();

        void onCategoryChanged();
    }

    /**
     * The listener stays registered until unregisterCategoryChanged is called with the same
     * instance.
     */
    public static void registerCategoryChanged(Callback listener) {
        GenericListener.registerListener(listener, Callback.class);
    }

    public static void unregisterCategoryChanged(Callback listener) {
        GenericListener.unregisterListener(listener, Callback.class);
    }

    /**
     * Both caches are cleared before notifying, so a listener that reloads inside onReset gets
     * fresh data.
     */
    private static void resetAllAndNotify() {
        mSpendingIntervals.clear();
        resetAvailableAccounts();

        GenericListener.notify(new GenericListener.Visitor<Callback>() {
            @Override
            public void visit(Callback listener) {
                listener.onReset();
            }
        }, Callback.class);
    }

    /**
     * Unlike resetAllAndNotify, the cached accounts list is kept.
     */
    private static void resetSpendingOverviewDataAndNotify() {
        mSpendingIntervals.clear();

        GenericListener.notify(new GenericListener.Visitor<Callback>() {
            @Override
            public void visit(Callback listener) {
                listener.onReset();
            }
        }, Callback.class);
    }

    /**
     * Uses any cached default-interval overview; the overload below can force a refetch.
     */
    public static void getSpendingOverviewDefaultInterval(final IResponseListener<SpendingOverview> listener) {
        getSpendingOverview(listener, SpendingOverviewService.NON_SET_SPENDING_OVERVIEW_INTERVAL, null, false);
    }

    public static void getSpendingOverviewDefaultInterval(final IResponseListener<SpendingOverview> listener, boolean clearCache) {
        getSpendingOverview(listener, SpendingOverviewService.NON_SET_SPENDING_OVERVIEW_INTERVAL, null, clearCache);
    }


    /**
     * Runs on the executor named by SERIAL_EXECUTOR_ID, returning a cached overview or fetching
     * one. Example: a call with -1 where the server reports default index 3 stores the result
     * under 3, so a later call with index 3 is served from cache, while another call with -1 finds
     * nothing under -1 and fetches again.
     */
    public static void getSpendingOverview(final IResponseListener<SpendingOverview> listener, final int intervalIndex, final EntityKey entityKey, boolean clearCache) {
        new AbstractAsync<Void, SpendingOverview>(listener){
            @Override
            protected SpendingOverview doInBackgroundImp(Void... voids) throws Exception {
                // Boxed once so the same Integer is used for lookups and for
                // updateSpendingIntervalsCache.
                Integer integer = intervalIndex;
                if (clearCache){
                    // clearCache drops every cached interval, not only the requested one.
                    mSpendingIntervals.clear();
                }
                if (mSpendingIntervals.get(integer) != null) {
                    return mSpendingIntervals.get(integer);
                } else if (intervalIndex == SpendingOverviewService.NON_SET_SPENDING_OVERVIEW_INTERVAL) {
                    return updateSpendingIntervalsCache(getSpendingOverviewDefaultInterval(), integer);
                } else {
                    // For explicit intervals the entityKey selects the interval on the server;
                    // intervalIndex is only the cache key, so the caller must pass matching
                    // values.
                    return updateSpendingIntervalsCache(getSpendingOverview(entityKey), integer);
                }
            }
        }.execute(dk.daldelia.android.task.SerialExecutor.getInstance(SERIAL_EXECUTOR_ID));
    }

    static SpendingOverview getSpendingOverview(final EntityKey entityKey) throws Exception {
        return AbstractService.restApiPostJson("accounts/spendingoverview", 1, entityKey, SpendingOverview.class, false);
    }

    static SpendingOverview getSpendingOverviewDefaultInterval() throws Exception {
        // An empty EntityKey asks the server for its default interval.
        return AbstractService.restApiPostJson("accounts/spendingoverview", 1, new EntityKey(), SpendingOverview.class, false);
    }

    private static SpendingOverview updateSpendingIntervalsCache(SpendingOverview spendingOverview, final Integer interval) {
        // A null response is not cached, so the next request for this interval hits the server
        // again.
        if (spendingOverview == null) {
            return null;
        }
        // The default interval is cached under the index the server reports for it
        if (interval == SpendingOverviewService.NON_SET_SPENDING_OVERVIEW_INTERVAL) {
            mSpendingIntervals.put(spendingOverview.getIndexOfDefaultInterval(), spendingOverview);
        } else {
            mSpendingIntervals.put(interval, spendingOverview);
        }
        return spendingOverview;
    }

    /**
     * Categories are never cached; each call fetches them. The wrapper is returned so the caller
     * can hold on to the running task.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, ReCategorizationCategory[]> getReCategorizationCategories(IResponseListener<ReCategorizationCategory[]> listener) {
        return new AbstractAsync<Void, ReCategorizationCategory[]>(listener) {
            @Override
            protected ReCategorizationCategory[] doInBackgroundImp(Void... voids) throws Exception {
                return getReCategorizationCategories();
            }
        }.execute();
    }

    static ReCategorizationCategory[] getReCategorizationCategories() throws Exception {
        // Plain GET with no parameters, version 1 of the endpoint.
        return AbstractService.restApiGet("spending/categories", 1, null, ReCategorizationCategory[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<String, ReCategorizationResponse> updateTransactionSubCategory(IResponseListener<ReCategorizationResponse> listener, final Object transactionEntityKey, final int categoryId, final int subCategoryId) {
        return new AbstractAsync<String, ReCategorizationResponse>(listener) {
            @Override
            protected ReCategorizationResponse doInBackgroundImp(String... strings) throws Exception {
                return updateTransactionSubCategory(transactionEntityKey, categoryId, subCategoryId);
            }
        }.execute();
    }

    /**
     * Posts the new category for one transaction, then clears the interval cache and notifies
     * onCategoryChanged. When called through the async overload, the listeners run on the
     * background thread. If the post throws, neither the clear nor the notification happens.
     */
    static ReCategorizationResponse updateTransactionSubCategory(final Object transactionEntityKey, final int categoryId, final int subCategoryId) throws Exception {
        ReCategorizationRequest recategorizationRequest = new ReCategorizationRequest();
        recategorizationRequest.setSubCategoryEntityKey(categoryId, subCategoryId);
        recategorizationRequest.setTransactionEntityKey(transactionEntityKey);

        ReCategorizationResponse categorizationResponse = AbstractService.restApiPostJson("accounts/transactions/category", 1, recategorizationRequest, ReCategorizationResponse.class, false);
        // Cached overview totals may no longer match the new categorization, so all intervals are
        // dropped.
        mSpendingIntervals.clear();

        GenericListener.notify(new GenericListener.Visitor<Callback>() {
            @Override
            public void visit(Callback listener) {
                listener.onCategoryChanged();
            }
        }, Callback.class);

        return categorizationResponse;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, Transaction[]> getTransactions(final IResponseListener<Transaction[]> listener, final SpendingOverviewTransactionRequest request) {
        return new AbstractAsync<Void, Transaction[]>(listener) {
            @Override
            protected Transaction[] doInBackgroundImp(Void... voids) throws Exception {
                return getTransactionList(request);
            }
        }.execute();
    }

    static Transaction[] getTransactionList(final SpendingOverviewTransactionRequest request) throws Exception {
        // Results are not cached; the TransactionImpl array is returned as Transaction[] through
        // Java array covariance.
        TransactionImpl[] transactionImpls = AbstractService.restApiPostJson("accounts/spendingoverview/transactionsByCategory", 1, request, TransactionImpl[].class, false);
        return transactionImpls;
    }

    /**
     * Serves the cached list when one exists.
     */
    public static void getSpendingOverviewAvailableAccounts(IResponseListener<AccountsResponse> listener) {
        getSpendingOverviewAvailableAccounts(listener, false);
    }

    public static void getSpendingOverviewAvailableAccounts(IResponseListener<AccountsResponse> listener, final boolean clearCache) {
        new AbstractAsync<Void, AccountsResponse>(listener) {
            @Override
            protected AccountsResponse doInBackgroundImp(Void... voids) throws Exception {
                return getSpendingOverviewAvailableAccounts(clearCache);
            }
        }.execute();
    }

    static AccountsResponse getSpendingOverviewAvailableAccounts(boolean clearCache) throws Exception {
        // A cached response is returned unless clearCache is set, in which case the list is
        // fetched from the server again.
        if (!clearCache && mRestSpendingOvereviewAvailableAccountsResponse != null) {
            return mRestSpendingOvereviewAvailableAccountsResponse;
        }

        // The clearCache flag is also forwarded to the server as a query parameter, next to the
        // eligibility filter.
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("eligibleForSpendingOverview", "true");
        map.add("clearCache", String.valueOf(clearCache));
        // Uses version 2 of the accounts endpoint with a JSON media type.
        mRestSpendingOvereviewAvailableAccountsResponse = AbstractService.restApiGet("accounts", 2, map, AccountsResponse.class, MediaType.APPLICATION_JSON);
        // Sorted once before caching, so cached and freshly fetched lists come back in the same
        // order.
        mRestSpendingOvereviewAvailableAccountsResponse.sortList();
        return mRestSpendingOvereviewAvailableAccountsResponse;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> saveNewSpendingOverviewAvailableAccounts(final RequestSpendingAccount[] requestSpendingAccounts, IResponseListener listener) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... voids) throws Exception {
                return saveNewSpendingOverviewAvailableAccounts(requestSpendingAccounts);
            }
        }.execute();
    }

    /**
     * After a successful save both caches are cleared and onReset is sent, because the eligible
     * accounts and the overview built on them have changed; a failing post skips the reset.
     */
    static StatusMessage saveNewSpendingOverviewAvailableAccounts(RequestSpendingAccount[] requestSpendingAccounts) throws Exception {
        StatusMessage statusMessage = AbstractService.restApiPostJson("accounts", 1, requestSpendingAccounts, StatusMessage.class, false);
        resetAllAndNotify();
        return statusMessage;
    }

    /**
     * Forces the next getSpendingOverviewAvailableAccounts call to go to the server.
     */
    private static void resetAvailableAccounts() {
        mRestSpendingOvereviewAvailableAccountsResponse = null;
    }
}
