/*
 * Wraps the investment deposit endpoints of the backend. Each public fetching method starts an
 * AbstractAsync task, hands it the caller's IResponseListener and returns the task's
 * AsyncTaskWrapper. The task's background work runs the private method of the same name, which
 * builds the resource path and request parameters and calls AbstractService.restApiGet with
 * version argument 1. The overview response is also kept in a static cache shared by all callers.
 * That cache is cleared on agreement change or logout, and a generation counter stops a request
 * started before a reset from refilling the cache afterwards.
 */
package dk.daldelia.android.investment.integration;

import android.os.AsyncTask;

import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.investment.model.CustodyAssetGroup;
import dk.daldelia.android.investment.model.CustodyContent;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.investment.model.CustodyOverviewModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.CustodyTransaction;
import dk.daldelia.android.investment.model.CustodyTransactionDetail;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import java.net.URLEncoder;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class CustodyService {
    private static final String PATH_INVESTMENT_DEPOSITS = "investment/deposits";
    private static final String PATH_INVESTMENT_DEPOSITS_SLASH = PATH_INVESTMENT_DEPOSITS + "/";
    private static final String REQ_PARAM_START_INDEX = "startIndex";
    private static final String REQ_PARAM_COUNT = "count";

    /**
     * Last overview returned by the backend, or null when nothing is cached; it is read and
     * written only while holding the CustodyService class lock.
     */
    private static CustodyOverviewModel mCustodyOverviewModelCache;
    /**
     * Bumped by every reset. A fetch records it before its request and stores its result only if
     * the counter is unchanged afterwards, so a reset that happens mid-request wins.
     */
    private static int mCustodyOverviewCacheGeneration;

    static {
        // Runs once, when the class is initialised, so these resets are wired up only after
        // CustodyService has been used at least once.
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                // Such that we reset cache when user changes agreement id
                CustodyService.resetCustodyOverviewCache();
            }
        }, OnAgreementChangedListener.class);

        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler originalSession) {
                // Such that we reset cache when user logs out
                CustodyService.resetCustodyOverviewCache();
            }
        }, OnLogoutListener.class);
    }

    /**
     * Registered listeners are notified by resetCustodyOverviewCache, including the resets
     * triggered by agreement change or logout.
     */
    public static void registerOnCustodyOverviewResetListener(OnCustodyOverviewCacheReset listener) {
        GenericListener.registerListener(listener, OnCustodyOverviewCacheReset.class);
    }

    public static void unregisterOnCustodyOverviewResetListener(OnCustodyOverviewCacheReset listener) {
        GenericListener.unregisterListener(listener, OnCustodyOverviewCacheReset.class);
    }

    /**
     * clearCache is sent to the backend as the clearcache parameter; this class keeps no
     * client-side cache for this call.
     */
    public static AsyncTaskWrapper<Void, CustodyAssetGroup[]> getAllCustodySecurities(IResponseListener<CustodyAssetGroup[]> response, final boolean clearCache) {
        return new AbstractAsync<Void, CustodyAssetGroup[]>(response) {
            @Override
            protected CustodyAssetGroup[] doInBackgroundImp(Void... params) throws Exception {
                return getAllCustodySecurities(clearCache);
            }
        }.execute();
    }

    private static CustodyAssetGroup[] getAllCustodySecurities(final boolean clearCache) throws Exception {
        final MultiValueMap<String, String> parts = new LinkedMultiValueMap<String, String>();
        // String.valueOf gives "true" or "false", so the parameter is always present, even when no
        // backend refresh is wanted.
        parts.add(RequestParam.CLEAR_CACHE, String.valueOf(clearCache));

        return AbstractService.restApiGet("investment/deposits/all", 1, parts, CustodyAssetGroup[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AsyncTaskWrapper<Void, CustodyModel[]> getCustodies(IResponseListener<CustodyModel[]> response) {
        return new AbstractAsync<Void, CustodyModel[]>(response) {
            @Override
            protected CustodyModel[] doInBackgroundImp(Void... params) throws Exception {
                return getCustodies();
            }
        }.execute();
    }

    private static CustodyModel[] getCustodies() throws Exception {
        // No request parameters are passed, so unlike most deposit calls this one never sends
        // clearcache.
        return AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS, 1, null, CustodyModel[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Passes AsyncTask.THREAD_POOL_EXECUTOR to execute, unlike the calls that use execute() with
     * no argument; clearBackendCache both skips the local cache and asks the backend to refresh.
     */
    public static AsyncTaskWrapper<Void, CustodyOverviewModel> getCustodyOverview(IResponseListener<CustodyOverviewModel> response, final boolean clearBackendCache) {
        return new AbstractAsync<Void, CustodyOverviewModel>(response) {
            @Override
            protected CustodyOverviewModel doInBackgroundImp(Void... params) throws Exception {
                return getCustodyOverview(clearBackendCache);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static CustodyOverviewModel getCustodyOverview(final boolean clearBackendCache) throws Exception {

        final CustodyOverviewModel custodyOverviewModel;
        final int generation;
        // Cache and generation are read together under the lock, so the recorded generation
        // belongs to the cached value that was seen.
        synchronized (CustodyService.class) {
            custodyOverviewModel = mCustodyOverviewModelCache;
            generation = mCustodyOverviewCacheGeneration;
        }
        // A cached value is returned only when no refresh is asked for; with clearBackendCache
        // true the request is always made, even if a cache exists.
        if (custodyOverviewModel != null && !clearBackendCache) {
            return custodyOverviewModel;
        }

        final MultiValueMap<String, String> parts = new LinkedMultiValueMap<String, String>();
        parts.add(RequestParam.CLEAR_CACHE, String.valueOf(clearBackendCache));

        // A successful response is stored as the new cache, unless the cache was reset while the
        // call was running. If the call throws, the previous cache value is left as it was.
        final CustodyOverviewModel result = AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS + "/overview", 1, parts, CustodyOverviewModel.class, MediaType.APPLICATION_FORM_URLENCODED);
        synchronized (CustodyService.class) {
            // Example: the fetch recorded generation 3; if a logout reset runs during the request
            // the counter becomes 4, so the result is not cached but is still returned to this
            // caller. If no reset happened, the result replaces the cache, also when the caller
            // forced a refresh.
            if (generation == mCustodyOverviewCacheGeneration) {
                mCustodyOverviewModelCache = result;
            }
        }
        return result;
    }

    public static void resetCustodyOverviewCache() {
        // Clearing and bumping happen together under the lock, so an in-flight fetch cannot pair
        // the old generation with the cleared cache and refill it.
        synchronized (CustodyService.class) {
            mCustodyOverviewModelCache = null;
            mCustodyOverviewCacheGeneration++;
        }
        // Listeners are notified after the synchronized block ends, so they run without the class
        // lock held.
        GenericListener.notify(new GenericListener.Visitor<OnCustodyOverviewCacheReset>() {
            @Override
            public void visit(OnCustodyOverviewCacheReset listener) {
                listener.custodyOverviewCacheReset();
            }
        }, OnCustodyOverviewCacheReset.class);
    }

    public static AsyncTaskWrapper<Void, CustodyContent> getCustodyContent(IResponseListener<CustodyContent> response, final CustodyDetailsModel custody, final boolean clearCache) {
        return new AbstractAsync<Void, CustodyContent>(response) {
            @Override
            protected CustodyContent doInBackgroundImp(Void... params) throws Exception {
                return getCustodyContent(custody, clearCache);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static CustodyContent getCustodyContent(final CustodyDetailsModel custody, final boolean clearCache) throws Exception {
        final MultiValueMap<String, String> parts = new LinkedMultiValueMap<String, String>();
        parts.add(RequestParam.CLEAR_CACHE, String.valueOf(clearCache));

        // The path is investment/deposits/<custody id>; custody must be non-null because getId is
        // called in the background task.
        return AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS_SLASH + custody.getId(), 1, parts, CustodyContent.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AsyncTaskWrapper<Void, CustodyTransaction[]> getCustodyMovements(IResponseListener<CustodyTransaction[]> response, final CustodyDetailsModel custody, final int startIndex, final int count, final boolean clearCache) {
        return new AbstractAsync<Void, CustodyTransaction[]>(response) {
            @Override
            protected CustodyTransaction[] doInBackgroundImp(Void... params) throws Exception {
                return getCustodyMovements(custody, startIndex, count, clearCache);
            }
        }.execute();
    }

    private static CustodyTransaction[] getCustodyMovements(final CustodyDetailsModel custody, final int startIndex, final int count, final boolean clearCache) throws Exception {
        final MultiValueMap<String, String> parts = new LinkedMultiValueMap<String, String>();
        // startIndex and count are sent as decimal strings without range checks; for example 20
        // and 10 give startIndex=20 and count=10, alongside clearcache.
        parts.add(REQ_PARAM_START_INDEX, String.valueOf(startIndex));
        parts.add(REQ_PARAM_COUNT, String.valueOf(count));
        parts.add(RequestParam.CLEAR_CACHE, String.valueOf(clearCache));

        return AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS_SLASH + custody.getId() + "/transactions", 1, parts,
                CustodyTransaction[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AsyncTaskWrapper<Void, CustodyTransactionDetail> getCustodyMovementDetails(IResponseListener<CustodyTransactionDetail> response, final CustodyDetailsModel custody, final CustodyTransaction transaction) {
        return new AbstractAsync<Void, CustodyTransactionDetail>(response){
            @Override
            protected CustodyTransactionDetail doInBackgroundImp(Void... params) throws Exception {
                return getCustodyMovementDetails(custody, transaction);
            }
        }.execute();
    }

    private static CustodyTransactionDetail getCustodyMovementDetails(final CustodyDetailsModel custody, final CustodyTransaction transaction) throws Exception {
        // The path nests the transaction's order number under the custody:
        // investment/deposits/<custody id>/transactions/<order number>. No request parameters are
        // sent.
        return AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS_SLASH + custody.getId() + "/transactions/" + transaction.getOrderNumber(), 1, null,
                CustodyTransactionDetail.class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR and delivers the CustodySecurity entries the backend
     * returns for the given security.
     */
    public static AsyncTaskWrapper<Void, CustodySecurity[]> hasSecurity(IResponseListener<CustodySecurity[]> response, final SecurityModel securityModel){
        return new AbstractAsync<Void, CustodySecurity[]>(response) {
            @Override
            protected CustodySecurity[] doInBackgroundImp(Void... params) throws Exception {
                return hasSecurity(securityModel);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static CustodySecurity[] hasSecurity(final SecurityModel securityModel) throws Exception {
        // The SDC identifier is URL-encoded with UTF-8 before it is joined into the path, so
        // reserved characters such as '/' or '?' in it are escaped.
        return AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS + "/security/" + URLEncoder.encode(securityModel.getSdcIdentifier(), "utf-8"), 1, null,
                CustodySecurity[].class,
                MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AsyncTaskWrapper<Void, AccountsResponse> getAccounts(final IResponseListener<AccountsResponse> listener) {
        return new AbstractAsync<Void, AccountsResponse>(listener) {
            @Override
            protected AccountsResponse doInBackgroundImp(Void... params) throws Exception {
                return getAccounts();
            }
        }.execute();
    }

    /* package */ static AccountsResponse getAccounts() throws Exception {
            // Synchronous variant visible within the package; sortList is called on the response
            // before it is returned, so both variants deliver the response after sorting.
            final AccountsResponse accountAuthorizations = AbstractService.restApiGet(PATH_INVESTMENT_DEPOSITS + "/accounts", 1, null, AccountsResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
        accountAuthorizations.sortList();
        return accountAuthorizations;
    }

    /**
     * Callback invoked by resetCustodyOverviewCache for every listener added through
     * registerOnCustodyOverviewResetListener.
     */
    public interface OnCustodyOverviewCacheReset {
        public void custodyOverviewCacheReset();
    }
}
