/*
 * Fetches the user's accounts from the REST backend, caches them in process-wide maps keyed by
 * account id, and keeps a per-agreement list of mobile favourite accounts in a private file. Each
 * listener-taking method wraps a blocking fetch in an AbstractAsync task. The blocking
 * getAccounts(Boolean) and getSharedAgreementAccounts() fill the caches under cacheLock, and they
 * store a result only if cacheGeneration has not changed since the request began.
 * resetAccountCache cancels tracked tasks and empties every cache; it is driven by listeners that
 * the configured State registers when the object is first used. getAccountById and getGroupById
 * only read the caches, so they find nothing until a fetch has filled them.
 */
package dk.daldelia.android.account.service

import android.content.Context
import android.util.Log

import com.fasterxml.jackson.core.type.TypeReference

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.account.AccountConfigurationProvider
import dk.daldelia.android.account.OnAccountOrderChanged
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.AccountProperties
import dk.daldelia.android.account.model.AccountPropertiesFilter
import dk.daldelia.android.account.model.AccountTerms
import dk.daldelia.android.account.model.AccountsResponse
import dk.daldelia.android.account.model.BankInfo
import dk.daldelia.android.account.model.CreditorInfo
import dk.daldelia.android.account.model.EditAccountNameRequest
import dk.daldelia.android.account.model.IMobileFavorites
import dk.daldelia.android.account.model.MobileFavoriteAccountsResponse
import dk.daldelia.android.account.model.SharedAgreementGroups
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.integration.OTPService
import dk.daldelia.android.integration.OnAccountNameChanged
import dk.daldelia.android.integration.OnAccountsChanged
import dk.daldelia.android.integration.OnAgreementChangedListener
import dk.daldelia.android.integration.OnEPaymentChanged
import dk.daldelia.android.integration.OnLogoutListener
import dk.daldelia.android.integration.OnTransferCreatedListener
import dk.daldelia.android.integration.SessionHandler
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.EntityKey
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.model.enumeration.CurrencyType
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener
import dk.daldelia.android.task.SerialExecutor
import dk.daldelia.android.util.ObjectMapperUtils

import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.io.OutputStream

import org.springframework.http.MediaType

/**
 * As a Kotlin object, every cache field below is a single process-wide instance shared by all
 * callers and all background tasks.
 */
object AccountService {
    /**
     * Strategy obtained from AccountConfigurationProvider: it decides which events clear the
     * account cache and which IMobileFavorites implementation getMobileFavoriteAccounts builds.
     */
    interface State {
        fun registerListeners()
        /**
         * modified is the timestamp that getAccounts(Boolean) recorded for its last network fetch;
         * implementations keep it as their own change time.
         */
        fun getMobileFavorites(agreementEntityKey: String?, context: Context, accounts: Collection<Account>, modified: Long): IMobileFavorites
    }

    /**
     * Every event handler here ends in resetAccountCache, except refreshed, which instead fills
     * the cache again.
     */
    open class GenericState : State {

        /**
         * Runs from the object's init block; each further call would add another set of listeners,
         * so every event would then reset the cache once per set.
         */
        override fun registerListeners() {
            // when agreement is changed, remove all lists
            GenericListener.registerListener<OnAgreementChangedListener>(OnAgreementChangedListener { agreementChanged() }, OnAgreementChangedListener::class.java)
            // when account name is changed, refresh list
            GenericListener.registerListener<OnAccountNameChanged>(OnAccountNameChanged { accountNameChanged() }, OnAccountNameChanged::class.java)
            // when user logs out, remove all lists
            GenericListener.registerListener<OnLogoutListener>(OnLogoutListener { handler -> loggedOut(handler) }, OnLogoutListener::class.java)
            // when otp is approved, remove all lists
            OTPService.registerSuccessfulOTPListener(OTPService.OnSuccessfulOTPListener { successfulOTP() })
            // when user refresh listener
            MobilebankApplication.registerOnUserRefreshListener(MobilebankApplication.UserRefresh { refreshed() })

            // Only transferCreated clears the cache; giroCreated leaves it as it is.
            GenericListener.registerListener(object : OnTransferCreatedListener {
                override fun transferCreated(type: dk.daldelia.android.model.TransferType) {
                    resetAccountCache()
                }

                override fun giroCreated(type: dk.daldelia.android.model.TransferType) {
                }
            }, OnTransferCreatedListener::class.java)
        }

        fun agreementChanged() {
            resetAccountCache()
        }

        fun accountNameChanged() {
            resetAccountCache()
        }

        /**
         * Passes true so the reset skips notifying OnAccountReset listeners while the session is
         * ending.
         */
        fun loggedOut(originalSession: SessionHandler?) {
            resetAccountCache(true)
        }

        fun successfulOTP() {
            resetAccountCache()
        }

        /**
         * Runs on the calling thread. getAccounts(Boolean) returns the cached response when one
         * exists, so this reaches the network only when the cache is empty; exceptions are logged
         * and swallowed.
         */
        fun refreshed() {
            try {
                // call getAccounts to populate the AccountService internal variables
                AccountService.getAccounts(true)
            } catch (e: Exception) {
                Log.e(TAG, "Exception", e)
            }
        }

        override fun getMobileFavorites(agreementEntityKey: String?, context: Context, accounts: Collection<Account>, modified: Long): IMobileFavorites {
            return MobileFavorites(agreementEntityKey, context, accounts, modified)
        }
    }

    /**
     * Adds e-payment handling on top of GenericState. Its transfer listener is a second one beside
     * the generic one, so a created transfer runs resetAccountCache from both; the second run
     * clears fields that are already null and notifies OnAccountReset listeners again.
     */
    open class NOState : GenericState() {
        override fun registerListeners() {
            super.registerListeners()
            // when an e-payment is paid, remove cache
            GenericListener.registerListener(object : OnEPaymentChanged {
                // Only a paid e-payment clears the cache; deleted and outboxed e-payments leave it
                // untouched.
                override fun onEPaymentPayed() {
                    resetAccountCache()
                }

                override fun onEPaymentDeleted() {
                }

                override fun onEPaymentOutboxed() {
                }
            }, OnEPaymentChanged::class.java)

            // when transfer was created, remove cache
            GenericListener.registerListener(object : OnTransferCreatedListener {
                override fun transferCreated(type: dk.daldelia.android.model.TransferType) {
                    resetAccountCache()
                }

                override fun giroCreated(type: dk.daldelia.android.model.TransferType) {
                }
            }, OnTransferCreatedListener::class.java)
        }
    }

    /**
     * Keeps NOState's listeners and changes only the favourites class, which skips intersecting
     * when no saved file exists yet.
     */
    class EikaState : NOState() {
        override fun getMobileFavorites(agreementEntityKey: String?, context: Context, accounts: Collection<Account>, modified: Long): IMobileFavorites {
            return EikaMobileFavorites(agreementEntityKey, context, accounts, modified)
        }
    }

    private val TAG = AccountService::class.java.simpleName

    /**
     * Named serial executor: account-list tasks from getAccounts(listener, clearCache) run one at
     * a time in submission order, so a later task finds the cache that an earlier one filled.
     */
    private const val ACCOUNT_EXECUTOR = "ACCOUNT_EXECUTOR"

    /**
     * Last shared-agreement response; null means it has not been loaded or a reset has cleared it.
     */
    private var sharedAgreementAccountsResponse: SharedAgreementGroups? = null
    private var restApiAccountsResponse: AccountsResponse? = null
    /**
     * Kept only so resetAccountCache can cancel a pending shared-agreement request; it holds just
     * the newest task.
     */
    private var sharedAgreementAccountsTask: AbstractAsync.AsyncTaskWrapper<Void, SharedAgreementGroups>? = null

    /*
     * This task will be canceled if resetAccountCache is called.
     * It will try to cancel already running task which in some cases will be the task that waits on internal data,
     * calls getAccounts and caches the data.
     */
    private var getAccountsTask: AbstractAsync.AsyncTaskWrapper<Void, AccountsResponse>? = null


    /**
     * Own accounts keyed by id, rebuilt from restApiAccountsResponse; null before the first stored
     * fetch and after each reset.
     */
    private var internalAccountsMap: MutableMap<String, AccountImpl>? = null
    /**
     * Accounts from getAllCreditableAccounts() keyed by id; getAccountById searches it last.
     */
    private var internalCreditableAccountsMap: MutableMap<String, AccountImpl>? = null

    /**
     * Accounts of all shared-agreement groups, flattened into one map keyed by id.
     */
    private var internalSharedAgreementsAccountsMap: MutableMap<String, AccountImpl>? = null
    /**
     * Resolved only from internalAccountsMap, so a configured id that belongs to a shared or
     * creditable account leaves this null.
     */
    private var defaultPaymentAccount: Account? = null
    /**
     * favorites and modified are written outside cacheLock. modified is set at the start of each
     * network fetch and set to -1 on reset; getMobileFavoriteAccounts compares it to decide
     * whether to rebuild favorites.
     */
    private var favorites: IMobileFavorites? = null
    private var modified:Long = 0

    /**
     * Guards the cache fields so that a reset and the storing of a fetched response cannot
     * interleave.
     */
    private val cacheLock = Any()
    /**
     * Incremented on every reset. Fetchers read it before their request and store the result only
     * if it is unchanged: a fetch reads 3, a reset raises it to 4 mid-request, and the fetch sees
     * 4 ≠ 3, so it returns its response without caching it.
     */
    @Volatile
    private var cacheGeneration = 0

    private val listOrder: ArrayList<String>? = null

    /**
     * Runs on first access to AccountService. If the provider or its state is null, no listeners
     * are registered and no event will clear the caches.
     */
    init {
        AccountConfigurationProvider.getInstance()?.accountServiceState?.registerListeners()
    }

    /**
     * The listener interface for receiving OnAccountReset events. The class that is interested in processing a
     * OnAccountReset event implements this interface, and the object created with that class is registered with
     * registerOnAccountResetListener. When the event occurs, that object's appropriate method is invoked.
     */
    interface OnAccountReset{
        fun accountReset()
    }

    /**
     * The listener interface for receiving OnFavoritesChanged events. The class that is interested in processing a
     * OnFavoritesChanged event implements this interface, and the object created with that class is registered with
     * registerOnFavoritesChangedListener. When the event occurs, that object's appropriate method is invoked.
     */
    interface OnFavoritesChanged {
        fun favoritesChanged()
    }

    enum class TransferType {
        sign,
        direct_transfer,
        outtray
    }

    /**
     * Register on account reset listener.
     * The listener will be invoked whenever the internal account cache is reset.
     *
     * @param listener to register
     */
    @JvmStatic
    fun registerOnAccountResetListener(listener: OnAccountReset?) {
        // Listeners are called after every reset except the one triggered by logout.
        GenericListener.registerListener(listener, OnAccountReset::class.java)
    }

    @JvmStatic
    fun unregisterOnAccountResetListener(listener: OnAccountReset?) {
        GenericListener.unregisterListener(listener, OnAccountReset::class.java)
    }

    /**
     * Register favorites changed listener.
     * The listener will be invoked whenever the favorites are reported as changed.
     *
     * @param listener to register
     */
    @JvmStatic
    fun registerOnFavoritesChangedListener(listener: OnFavoritesChanged?) {
        GenericListener.registerListener(listener, OnFavoritesChanged::class.java)
    }

    @JvmStatic
    fun unregisterOnFavoritesChangedListener(listener: OnFavoritesChanged?) {
        GenericListener.unregisterListener(listener, OnFavoritesChanged::class.java)
    }

    /**
     * Register on account order changed listener.
     * The listener will be invoked whenever the user sorts the list of accounts.
     *
     * @param listener to register
     */
    @JvmStatic
    fun registerOnAccountOrderChangedListener(listener: OnAccountOrderChanged?) {
        // updateAccountListOrder fires these listeners right after it resets the cache, so
        // OnAccountReset listeners run first.
        GenericListener.registerListener(listener, OnAccountOrderChanged::class.java)
    }

    @JvmStatic
    fun unregisterOnAccountOrderChangedListener(listener: OnAccountOrderChanged?) {
        GenericListener.unregisterListener(listener, OnAccountOrderChanged::class.java)
    }

    /**
     * Cancels tasks first, so a pending fetch is stopped where possible. Where a request is
     * already in flight, the generation bump below still keeps its result out of the cache. With
     * logoutInProgress true the steps are the same but no listener is notified.
     */
    private fun resetAccountCache(logoutInProgress: Boolean = false) {
        if (sharedAgreementAccountsTask != null && !sharedAgreementAccountsTask!!.isCancelled) { // cancel a running shared agreement accounts request
            sharedAgreementAccountsTask!!.doCancel(true)
        }
        if (getAccountsTask != null && !getAccountsTask!!.isCancelled) { // cancel a running accounts request
            getAccountsTask!!.doCancel(true)
        }
        synchronized(cacheLock) {
            // Must change in the same critical section as the clearing, so a fetcher checking
            // under cacheLock sees either the old generation with the old cache or the new
            // generation with an empty cache.
            cacheGeneration++
            sharedAgreementAccountsResponse = null
            restApiAccountsResponse = null
            internalAccountsMap = null
            internalCreditableAccountsMap = null
            internalSharedAgreementsAccountsMap = null
            defaultPaymentAccount = null
        }
        favorites = null
        // Set to -1 so that the next network fetch, which stores the current time, always differs
        // from any value captured before the reset, and favourites are rebuilt.
        modified = -1
        if (!logoutInProgress) {
            //notify internally registered listeners
            GenericListener.notify<OnAccountReset> ({listener -> listener.accountReset()}, OnAccountReset::class.java)
        }
    }


    /**
     * Gets the list of accounts that an user account has registered.
     *
     * @param listener the listener
     * @return the accounts
     */
    @JvmStatic
    fun getAccounts(listener: IResponseListener<AccountsResponse>?): AbstractAsync.AsyncTaskWrapper<Void, AccountsResponse>? {
        // With clearCache false the background task returns any cached response without a request.
        return getAccounts(listener, false)
    }

    /**
     * Gets the list of accounts that an user account has registered.
     *
     * @param listener the listener
     * @param clearCache Forces the request to go to the service instead of using
     * the existing client list
     * @return the accounts
     */
    @JvmStatic
    fun getAccounts(listener: IResponseListener<AccountsResponse>?, clearCache: Boolean): AbstractAsync.AsyncTaskWrapper<Void, AccountsResponse>? {
        // Resets on the caller's thread before scheduling, so the background fetch below finds an
        // empty cache and goes to the network. The reset also cancels the previously tracked task.
        if (clearCache) {
            resetAccountCache()
        }
        // The !! turns a null response into an exception inside the background task.
        val taskWrapper = object : AbstractAsync<Void, AccountsResponse>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): AccountsResponse {
                return getAccounts(clearCache)!!
            }
        }.execute(SerialExecutor.getInstance(ACCOUNT_EXECUTOR), *arrayOfNulls(0) )
        // Overwrites any earlier reference, so a reset cancels only the most recently started
        // accounts task.
        getAccountsTask = taskWrapper
        return taskWrapper
    }


    /**
     * Gets the shared agreement accounts
     * (Accounts and Creditable Accounts belonging to shared users family).
     *
     * @param listener the listener
     */
    @JvmStatic
    fun getSharedAgreementAccounts(listener: IResponseListener<SharedAgreementGroups>?) {
        // Runs on the executor from SerialExecutor.getInstance() without a name, not on
        // ACCOUNT_EXECUTOR, so it can run alongside an account-list fetch.
        sharedAgreementAccountsTask = object : AbstractAsync<Void, SharedAgreementGroups>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): SharedAgreementGroups {
                return getSharedAgreementAccounts()!!
            }
        }.execute(SerialExecutor.getInstance())
    }


    /**
     * Locks the AccountService monitor, not cacheLock, so concurrent callers of this method queue
     * behind the network call while resets can still proceed.
     */
    @Synchronized
    fun getSharedAgreementAccounts(): SharedAgreementGroups? {
        
        // Cache exists, so can be reused.
        if (sharedAgreementAccountsResponse != null) {
            return sharedAgreementAccountsResponse
        }
        // Captured before the request so that a reset during the call is detected below.
        val generation = cacheGeneration
        val ret = AbstractService.restApiGet("accounts/sharedfavouriteaccounts/list",
                1, null, SharedAgreementGroups::class.java, MediaType.APPLICATION_FORM_URLENCODED)

        synchronized(cacheLock) {
            // A cache reset during the request leaves the cache empty.
            if (generation != cacheGeneration) return ret
            sharedAgreementAccountsResponse = ret
            // Accounts with a null id are skipped. If two groups contain the same id, toMap keeps
            // the later one, so getAccountById returns the account from the later group.
            internalSharedAgreementsAccountsMap = sharedAgreementAccountsResponse?.sharedAgreementGroupList?.flatMap { accountGroup ->
                accountGroup.accountModelList.filter { it.id != null }.map { it.id!! to it }
            }?.toMap()?.toMutableMap()
        }

        return ret
    }

    /**
     * No caching: every call issues a new request on the default executor used by execute().
     */
    @JvmStatic
    fun getEnrollableAccounts(listener: IResponseListener<Array<AccountBase>>?): AbstractAsync.AsyncTaskWrapper<Void, Array<AccountBase>> {
        return object : AbstractAsync<Void, Array<AccountBase>>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): Array<AccountBase> {
                return getEnrollableAccounts()
            }
        }.execute()
    }


    fun getEnrollableAccounts(): Array<AccountBase> {
        val url = "accounts/enrollable"
        return AbstractService.restApiGet(url, 1, null,
                Array<AccountBase>::class.java, MediaType.APPLICATION_FORM_URLENCODED)
    }

    @JvmStatic
    fun enrollAccounts(listener: IResponseListener<StatusMessage>?, accounts: List<Map<String, Any?>>): AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> {
        return object : AbstractAsync<Void, StatusMessage>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): StatusMessage? {
                return enrollAccounts(accounts)

            }
        }.execute()
    }

    /**
     * Listeners are notified only after the post returns without throwing, whatever the returned
     * StatusMessage says.
     */
    private fun enrollAccounts(accounts: List<Map<String, Any?>>): StatusMessage {
        val url = "accounts/enrollable"
        val statusMessage = AbstractService.restApiPostJson(url, 2, accounts, StatusMessage::class.java,
                false)
        GenericListener.notify<OnAccountsChanged>({ listener -> listener?.onAccountsChanged() }, OnAccountsChanged::class.java)
        return statusMessage
    }
    

    /**
     * Update account name.
     *
     * @param listener the listener
     * @param account  the account
     * @return the task
     */
    @JvmStatic
    fun updateAccountName(listener: IResponseListener<Void>?, account: AccountBase): AbstractAsync.AsyncTaskWrapper<Void, Void> {
        return object : AbstractAsync<Void, Void>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): Void? {
                return updateAccountName(account)

            }
        }.execute()
    }

    /**
     * Sends a one-element list, then fires OnAccountNameChanged, which GenericState turns into
     * resetAccountCache, so the next getAccounts sees the new name.
     */
    @JvmStatic
    fun updateAccountName(account: AccountBase): Void {
        val e = EditAccountNameRequest()
        // Unchecked cast; the entity key must already be a map at runtime or the assignment
        // throws.
        e.entityKey = account.entityKey as Map<String, Any>?
        e.name = account.name

        val requests: MutableList<EditAccountNameRequest> = ArrayList()
        requests.add(e)

        val url = "accounts/names"
        val r = AbstractService.restApiPostJson(url, 1, requests,
                Void::class.java, false)

        // notify account name changed
        GenericListener.notify<OnAccountNameChanged>({ listener -> listener?.onAccountNameChanged() }, OnAccountNameChanged::class.java)
        return r
    }

    /**
     * Returns the index of the first group holding an account whose id is a suffix of id, or -1
     * when nothing is cached, id is null or nothing matches. For example, with id "XY123" and an
     * account "123" in group 2, the result is 2. It reads the cache without locking.
     */
    @JvmStatic
    fun getGroupById(id: String?): Int {
        if (sharedAgreementAccountsResponse != null) {
            if (sharedAgreementAccountsResponse!!.sharedAgreementGroupList != null) {
                if (id != null) {
                    val length = sharedAgreementAccountsResponse?.sharedAgreementGroupList?.size ?: 0
                    if (length > 0) {
                        for (i in 0 until length) {
                            for (a in sharedAgreementAccountsResponse!!.sharedAgreementGroupList[i].accountModelList) {
                                // Accounts with a null id in a loaded group are skipped.
                                if (a.id != null && id.endsWith(a.id!!)) {
                                    return i
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1
    }


    /**
     * Searches own accounts, then shared accounts, then creditable accounts, and the first hit
     * wins. A null main map is only logged, and the other maps are still searched.
     */
    @JvmStatic
    fun getAccountById(id: String?): AccountImpl? {
        var account: AccountImpl? = null
        if(internalAccountsMap == null) {
            Log.e(TAG, "internalAccountsMap is null")
        }

        if (id == null) {
            return null
        }

        // Account
        if(internalAccountsMap != null) {
            account = internalAccountsMap!![id]
        }

        // Shared
        if (account == null && internalSharedAgreementsAccountsMap != null) {
            account = internalSharedAgreementsAccountsMap!![id]
        }

        // Creditable
        if (account == null && internalCreditableAccountsMap != null) {
            account = internalCreditableAccountsMap!![id]
        }

        return account
    }



    /**
     * Returns a favourites object at once (the cached one or a new one reading the file) and later
     * delivers a response through listener once getAccounts finishes. agreementEntityKey is only
     * checked for null; the files are named from the provider's preferredAgreementEntityKey.
     */
    @JvmStatic
    fun getMobileFavoriteAccounts(agreementEntityKey: String?, listener: IResponseListener<MobileFavoriteAccountsResponse?>): IMobileFavorites? {
        // Captured before the fetch: if the fetch is served from cache, modified stays equal and
        // the cached favorites are reused; if a network fetch runs, modified changes and favorites
        // are rebuilt.
        val previousModified = modified

        if (agreementEntityKey == null) {
            return null
        }
        getAccounts(object : AbstractResponseListener<AccountsResponse>(listener.activityProvider) {
            override fun success(result: AccountsResponse?) {
                val ret = MobileFavoriteAccountsResponse()
                val accounts: MutableList<Account> = java.util.ArrayList()
                // Takes the accounts from the cached map that the fetch filled, not from the
                // result parameter.
                for (account in internalAccountsMap!!.values) {
                    accounts.add(account)
                }
                ret.mobileFavorites = if (previousModified == modified && favorites != null) {
                    favorites
                } else {
                    // Builds favourites through the configured State, which intersects the stored
                    // list with the current accounts and writes the file again.
                    favorites = AccountConfigurationProvider.getInstance()?.accountServiceState?.getMobileFavorites(AccountConfigurationProvider.getInstance()?.preferredAgreementEntityKey, getContext()!!, accounts, modified)
                    favorites
                }

                listener.success(ret)
            }

            // On failure the caller receives an empty response object, never the cached favorites.
            override fun error(networkException: NetworkError, result: AccountsResponse?) {
                val ret = MobileFavoriteAccountsResponse()
                listener.error(networkException, ret)
            }

            override fun done() {
                listener.done()
            }
        }, false)
        // The two-argument MobileFavorites does not intersect; it loads the stored list on first
        // access.
        return if (favorites != null) favorites else MobileFavorites(AccountConfigurationProvider.getInstance()?.preferredAgreementEntityKey, listener.context!!)
    }

    /**
     * Gets the list of accounts that an user account has registered.
     *
     * @return the accounts
     */
    fun getAccounts(clearCache: Boolean): AccountsResponse? {
        // If we have an internal cache, just return it.
        // This will be reset if there is a new agreement number (user)
        if (restApiAccountsResponse != null) {
            // Returns the cached response whenever one exists, whatever clearCache is; callers
            // that need fresh data must reset first, as getAccounts(listener, true) does.
            return restApiAccountsResponse
        }
        val generation = cacheGeneration
        // Set before the request, so it changes even when the response is later discarded because
        // of a reset.
        modified = System.currentTimeMillis()
        val filter = AccountPropertiesFilter(true, true, true, false, true)

        // Execute REST STUFF
        val accounts = AbstractService.restApiPostJson("accounts/list/filter",
                1, filter, AccountsResponse::class.java, false)
        // The return inside synchronized leaves getAccounts itself, because the block is inlined.
        return synchronized(cacheLock) {
            // A cache reset during the request leaves the cache empty.
            if (generation != cacheGeneration) return accounts
            restApiAccountsResponse = accounts

            // Sort list
            restApiAccountsResponse?.sortList()
            // Accounts with a null or empty id are dropped; associateBy keeps the last account for
            // a repeated id.
            internalAccountsMap = restApiAccountsResponse?.getAccounts()?.filterNotNull()?.filter { !it.id.isNullOrEmpty() }?.associateBy { it.id!! }?.toMutableMap()
            internalCreditableAccountsMap = restApiAccountsResponse?.getAllCreditableAccounts()?.filterNotNull()?.filter { !it.id.isNullOrEmpty() }?.associateBy { it.id!! }?.toMutableMap()

            // Null when no default id is configured or when that id is missing from the
            // own-accounts map.
            defaultPaymentAccount =  AccountConfigurationProvider.getInstance()?.defaultPaymentAccountId?.let { internalAccountsMap?.get(it) }

            restApiAccountsResponse
        }
    }

    /**
     * Gets the default payment account id.
     *
     * @return the default payment account id
     */
    @JvmStatic
    fun getDefaultPaymentAccountId(): String? {
        // Returns an empty string, not null, when no default account is resolved; null comes back
        // only if that account's id is null.
        return if (defaultPaymentAccount != null) defaultPaymentAccount!!.id else ""
    }


    @JvmStatic
    fun getAccountTerms(listener: IResponseListener<AccountTerms>?, entityKey: EntityKey?): AbstractAsync.AsyncTaskWrapper<Void, AccountTerms> {
        return object : AbstractAsync<Void, AccountTerms>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): AccountTerms {
                return getAccountTerms(entityKey)
            }
        }.execute()
    }

    @JvmStatic
    fun getAccountTerms(entityKey: EntityKey?): AccountTerms {
        return AbstractService.restApiPostJson("accounts/terms", 1, entityKey,
                AccountTerms::class.java, false)
    }

    @JvmStatic
    fun notifyFavoritesChanged() {
        GenericListener.notify<OnFavoritesChanged>({ listener -> listener?.favoritesChanged() }, OnFavoritesChanged::class.java)
    }

    fun getBankName(listener: IResponseListener<BankInfo>?, bankName: String): AbstractAsync.AsyncTaskWrapper<Void, BankInfo> {
        return object : AbstractAsync<Void, BankInfo>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): BankInfo {
                return getBankName(bankName)
            }
        }.execute()
    }

    /**
     * bankName is inserted into the path as given.
     */
    private fun getBankName(bankName: String): BankInfo {
        return AbstractService.restApiGet("banks/$bankName", 1, null,
                BankInfo::class.java, MediaType.APPLICATION_FORM_URLENCODED)
    }

    @JvmStatic
    fun getCreditorName(listener: IResponseListener<CreditorInfo>?, creditorId: String, creditorType: String?): AbstractAsync.AsyncTaskWrapper<Void, CreditorInfo> {
        return object : AbstractAsync<Void, CreditorInfo>(listener) {
            override fun doInBackgroundImp(vararg params: Void?): CreditorInfo {
                return getCreditorName(creditorId, creditorType)
            }
        }.execute()
    }

    @JvmStatic
    private fun getCreditorName(creditorId: String, creditorType: String?): CreditorInfo {
        // For creditorId "123" and creditorType "T" this gives "miscellaneous/creditor/123/T";
        // with a null type it gives "miscellaneous/creditor/123".
        val url = "miscellaneous/creditor/" + creditorId + (if (creditorType != null) "/$creditorType" else "")
        return AbstractService.restApiGet(url, 1, null,
                CreditorInfo::class.java, MediaType.APPLICATION_FORM_URLENCODED)
    }

    /**
     * Stores the user defined order of the accounts and notifies the order listeners.
     *
     * @param order the account ids in their new order
     */
    @JvmStatic
    fun updateAccountListOrder(order: ArrayList<String>) {
        // If JSON conversion fails, null is stored under the key, and accountListOrder then reads
        // back null.
        PreferenceUtils.editPreferences { editor ->
            editor.putString(PreferenceUtils.PreferenceKeys.accountListOrder.name, getListOrderAsJson(order))
        }
        // Clears the cache so the next fetch rebuilds the lists, and fires OnAccountReset before
        // OnAccountOrderChanged.
        resetAccountCache()
        notifyAccountOrderChanged()
    }

    @JvmStatic
    val accountListOrder: ArrayList<String>?
        get() {
            // Null when nothing is stored or the stored JSON cannot be parsed.
            val string = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.accountListOrder, null)
            return getListOrderFromJson(string)
        }

    private fun notifyAccountOrderChanged() {
        GenericListener.notify<OnAccountOrderChanged>({ listener -> listener.accountOrderChanged() }, OnAccountOrderChanged::class.java)
    }

    private fun getListOrderAsJson(order: ArrayList<String>): String? {
        return try {
            ObjectMapperUtils.getObjectMapper().writeValueAsString(order)
        } catch (e: IOException) {
            Log.d("$TAG getListOrderAsJson", e.toString())
            null
        }
    }

    private fun getListOrderFromJson(jsonString: String?): ArrayList<String>? {
        if (jsonString != null) {
            try {
                // The TypeReference keeps the element type, so Jackson builds an ArrayList<String>
                // rather than a raw list.
                return ObjectMapperUtils.getObjectMapper().readValue(jsonString, object : TypeReference<ArrayList<String>>() {})
            } catch (e: IOException) {
                Log.d("$TAG getListOrderFromJson", e.toString())
                return null
            }
        }
        return null
    }

    /**
     * Favourites list written with Java serialization to an app-private file, one per agreement
     * number; it is loaded lazily and saved after each change.
     */
    open class MobileFavorites : IMobileFavorites {
        companion object {

            private const val serialVersionUID = 1L
            private val TAG = MobileFavorites::class.java.simpleName
        }
        var context : Context
        /**
         * Null means not yet loaded; the first getAccounts call fills it from the file or with an
         * empty list.
         */
        private var accounts: MutableList<Account?>? = null
        /**
         * Starts as the fetch time passed in and moves to the current time whenever setFavorite
         * actually adds or removes an account.
         */
        private var modified: Long = 0
        private val agreementNumber: String?

        constructor(agreementNumber: String?, context: Context) {
            this.agreementNumber = agreementNumber
            this.context = context

        }
        /**
         * Intersects with the current accounts immediately and writes the file back during
         * construction.
         */
        constructor(agreementNumber: String?, context: Context, accounts: Collection<Account?>, modified: Long) : this(agreementNumber, context) {
            this.modified = modified
            initializeFavorites(accounts)
        }
        open fun setAccounts(accounts: MutableList<Account?>?) {
            this.accounts = accounts
        }

        /**
         * Any failure, including a missing file, yields an empty list, so the file is read at most
         * once per instance. The live list is returned, so changes made through it are saved only
         * by a later saveMobileFavoriteAccounts.
         */
        override fun getAccounts(): MutableList<Account?>? {
            if (accounts == null) {
                var stream: InputStream? = null
                try {
                    stream = context.openFileInput(getFilename())
                    @Suppress("UNCHECKED_CAST")
                    accounts = PackageAdapterObjectInputStream(stream).readObject() as MutableList<Account?>

                } catch (e: Exception) {
                    Log.w(TAG, "Unable to read mobile favorites", e)
                    accounts = ArrayList<Account?>()
                } finally {
                    if (stream != null) try {
                        stream.close()
                    } catch (e: IOException) {
                        Log.e(TAG, "Unable to close input", e)
                    }
                }
            }
            return accounts
        }

        /**
         * Keeps the stored order but replaces each favourite with the current account of the same
         * id and drops ids no longer present. For example, stored [A, C] and current [C', B, A']
         * give [A', C']. The file is saved even when nothing changed.
         */
        open fun initializeFavorites(accountsParam: Collection<Account?>) {
            // Intersect favorites and current accounts

            val newFavorites: MutableList<Account?> = java.util.ArrayList()

            for (fav in getAccounts() ?: emptyList<Account?>()) {
                for (acc in accountsParam) {
                    if (acc?.id == fav?.id) {
                        newFavorites.add(acc)
                        break
                    }
                }
            }

            // Store new favorites
            setAccounts(newFavorites)

            saveMobileFavoriteAccounts()

        }

        /**
         * Depends on Account equality; after initializeFavorites the list holds the current
         * account instances.
         */
        override fun isFavorite(account: Account?): Boolean {
            if (getAccounts()?.contains(account) ?: false) {
                return true
            }
            return false
        }

        /**
         * When favorite is true and the account is already present, control falls through to the
         * removal below and the account is removed. The file is saved on every path, and isFull is
         * not checked here.
         */
        override fun setFavorite(account: Account?, favorite: Boolean) {
            if (favorite) {
                // Toggle on mobile favorite
                if (getAccounts()?.contains(account) == false) {
                    getAccounts()?.add(account)

                    modified = System.currentTimeMillis()

                    saveMobileFavoriteAccounts()
                    return
                }
            }
            // Toggle off mobile favorite
            if (getAccounts()?.remove(account) == true) {
                modified = System.currentTimeMillis()
            }

            saveMobileFavoriteAccounts()
        }

        /**
         * True at five or more entries: size 4 gives false and size 5 gives true.
         */
        override val isFull: Boolean
            get() = (getAccounts()?.size ?: 0) > 4

        override fun modified(): Long {
            return modified
        }

        /**
         * Overwrites the whole file with the current list; write errors are only logged. Calling
         * getAccounts() here may first load the list from disk.
         */
        fun saveMobileFavoriteAccounts() {
            var stream: OutputStream? = null
            try {
                stream = context.openFileOutput(getFilename(), Context.MODE_PRIVATE)
                ObjectOutputStream(stream).writeObject(getAccounts())
            } catch (e: Exception) {
                Log.w(TAG, "Unable to write mobile favorites account", e)
            } finally {
                if (stream != null) try {
                    stream.close()
                } catch (e: IOException) {
                    Log.e(TAG, "Unable to close output", e)
                }
            }
        }

        /**
         * A null agreement number gives "mobile-favorite-accounts-null.ser".
         */
        fun getFilename(): String {
            return String.format("mobile-favorite-accounts-%s.ser", agreementNumber)
        }

        // maps class names of older app versions to the current classes when reading stored favorites
        inner class PackageAdapterObjectInputStream(input: InputStream?) : ObjectInputStream(input) {

            @Throws(IOException::class, ClassNotFoundException::class)
            override fun readClassDescriptor(): ObjectStreamClass {
                // Replaces the descriptor for five fixed stored class names with the descriptor of
                // the matching current class, so those objects deserialize into today's types; any
                // other name passes through unchanged.
                var osc = super.readClassDescriptor()
                if ("dk.daldelia.mobilebank.model.account.AccountImpl" == osc.name)
                    osc = ObjectStreamClass.lookup(AccountImpl::class.java)
                else if ("dk.daldelia.mobilebank.model.account.AccountProperties" == osc.name)
                    osc = ObjectStreamClass.lookup(AccountProperties::class.java)
                else if ("dk.daldelia.mobilebank.model.Amount" == osc.name)
                    osc = ObjectStreamClass.lookup(Amount::class.java)
                else if ("dk.daldelia.mobilebank.model.enumeration.CurrencyType" == osc.name)
                    osc = ObjectStreamClass.lookup(CurrencyType::class.java)
                else if ("dk.daldelia.mobilebank.model.EntityKey" == osc.name)
                    osc = ObjectStreamClass.lookup(EntityKey::class.java)
                return osc
            }
        }
    }

    /**
     * Differs from MobileFavorites only in when the stored list is intersected with the current
     * accounts.
     */
    class EikaMobileFavorites : MobileFavorites {
        companion object{
            private const val NUM_OF_DEFAULT_FAVORITE_ACCOUNTS = 5
            private const val serialVersionUID = 1L
        }

        constructor(agreementNumber: String?, context: Context, accounts: Collection<Account?>, modified: Long) : super(agreementNumber, context, accounts, modified)

        override fun initializeFavorites(accountsParam: Collection<Account?>) {
            // Without a saved file nothing is intersected or written, so the list stays null until
            // getAccounts finds no file and uses an empty list.
            if (this.context.fileList().contains(getFilename())) {
                //saved mobile-favorite-accounts exist, use them
                super.initializeFavorites(accountsParam)
            }
        }
    }

}
