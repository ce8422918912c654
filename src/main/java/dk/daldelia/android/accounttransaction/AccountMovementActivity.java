/*
 * Shows one movement list per account in a swipeable pager with a line indicator, and keeps the
 * title, subtitle and options menu in step with the selected page. A worker fragment, found by
 * tag, is asked for accounts once it is ready and calls back setAccounts, which selects the page
 * whose account id came in the launch intent. A State strategy from the configuration provider
 * decides which list fragment each page gets and which menu items are visible. Results from the
 * details screen come back through a session attribute and are handed to the current fragment, or
 * held until that fragment asks for them. An account reset or a cleared account cache makes the
 * activity finish and relaunch itself.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.Refreshable;
import dk.daldelia.android.SessionKey;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.accounttransaction.spendingoverview.recategorization.SpendingOverviewRecategorizationListActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

/**
 * Activity for account movement
 *
 */
public class AccountMovementActivity extends AbstractTaskActivity implements Refreshable, AccountMovementWorker.Callback, AbstractAccountMovementListFragment.Callback, AccountService.OnAccountReset, SpendingOverviewService.Callback {

    /**
     * Tag under which the worker fragment is added in onCreate and looked up again in getWorker;
     * both must use this same value.
     */
    private static final String TAG_MOVEMENT_WORKER = AccountMovementActivity.class.getSimpleName() + ".TAG_MOVEMENT_WORKER";

    /**
     * Intent extra with the id of the account to preselect; setAccounts(AccountImpl[]) ignores
     * worker results when it is absent.
     */
    private static final String DATA_ACCOUNT = AccountMovementActivity.class.getSimpleName() + "intent_account";

    /**
     * Intent extra with the agreement index; -1 or missing means none, which leaves
     * sharedFavouriteAccount false and makes the worker load with -1.
     */
    private static final String DATA_GROUP_INDEX = AccountMovementActivity.class.getSimpleName() + "INTENT_AGREEMENT_NUMBER";
    /**
     * Saved-state key for the loaded account array, so a recreated activity can show pages before
     * the worker answers.
     */
    private static final String DATA_ACCOUNT_LIST = AccountMovementActivity.class.getSimpleName() + "saved_account_list";

    /**
     * Saved-state key for the pager position; setAccounts resets it to 0 when it no longer fits
     * the restored array.
     */
    private static final String DATA_ACCOUNT_INDEX = AccountMovementActivity.class.getSimpleName() + "saved_index";
    private static final String DATA_CLEAR_CACHE = AccountMovementActivity.class.getSimpleName() + "clear_cache";

    private static final String DATA_OVERLAY_CLOSED = AccountMovementActivity.class.getSimpleName() + ".DATA_OVERLAY_CLOSED";
    /**
     * Created in onCreate only when still null and never replaced, so every page change and save
     * goes through this one adapter.
     */
    private AccountAdapter mAdapter;
    /**
     * Transactions returned from the details screen while the current fragment was not yet
     * registered; getUpdatedTransactionList hands them out once and then clears them.
     */
    private Transaction[] transactionsFromResult;

    /**
     * Set by accountReset; the next onResume relaunches the activity without clearing the cache.
     */
    private boolean restart = false;

    private boolean mOverlayClosed = false;
    /**
     * True when the intent carried an agreement index above -1; passed to every page fragment the
     * adapter creates.
     */
    private boolean sharedFavouriteAccount = false;

    /**
     * Read from the launch intent in onCreate and passed to each page fragment when it is built.
     */
    private boolean mClearCache = false;

    /**
     * Assigned in onCreate before the adapter can build pages or the menu is created; getItem,
     * onCreateOptionsMenu and updateTitleAndMenu all dereference it.
     */
    private State state = null;

    /**
     * Pager adapter with one page per account, in array order; each page fragment is built by the
     * current State.
     */
    private class AccountAdapter extends MobilbankFragmentStatePagerAdapter<AbstractAccountMovementListFragment> {

        private AccountImpl[] accounts;

        public AccountAdapter() {
            super(AccountMovementActivity.this.getSupportFragmentManager());
        }

        public AccountImpl[] getAccounts() {
            return this.accounts;
        }

        /**
         * Both the pager and the line indicator are notified, so the indicator's page count
         * matches the new array.
         */
        public void setAccounts(AccountImpl[] accounts) {
            this.accounts = accounts;
            notifyDataSetChanged();
            getLinePageIndicator().notifyDataSetChanged();
        }

        @Override
        public AbstractAccountMovementListFragment getItem(int position) {
            return state.newMovementListInstance(accounts[position], true, sharedFavouriteAccount, mClearCache);
        }

        @Override
        public int getCount() {
            // Zero pages while no accounts are loaded, so the pager stays empty until setAccounts
            // runs.
            return this.accounts == null ? 0 : this.accounts.length;
        }
    }

    /**
     * Strategy for one bank variant: which list fragment a page uses, which menu is inflated,
     * which items are visible for an account, and where transfer and giro actions lead.
     */
    public interface State {
        AbstractAccountMovementListFragment newMovementListInstance(Account account, boolean loadFuturePaymentsEnabled, boolean isSharedFavouriteAccount, boolean clearCache);

        void adjustMenu(Account account);

        void createOptionsMenu(Menu menu, MenuInflater inflater);

        Intent getTransferLauncherIntent(Context context, AccountImpl account);

        Intent getGiroLauncherIntent(Context context);

        Intent getGiroLauncherIntent(Context context, String accountId);

    }

    /**
     * The agreement index decides the shared-favourite mode, and clearCache is forwarded to each
     * page fragment.
     */
    public static Intent getLauncherIntent(final Context context, final String accountId, final int indexOfAgreementInList, final boolean clearCache) {
        final Intent result = new Intent(context, AccountMovementActivity.class);
        result.putExtra(DATA_ACCOUNT, accountId);
        result.putExtra(DATA_GROUP_INDEX, indexOfAgreementInList);
        result.putExtra(DATA_CLEAR_CACHE, clearCache);
        return result;
    }

    @Override
    protected int getTitleId() {
        // An empty title resource; the real title is set from the selected account in
        // updateTitleAndMenu.
        return R.string.emptyString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both listeners are registered here and removed again in onDestroy.
        AccountService.registerOnAccountResetListener(this);
        SpendingOverviewService.registerCategoryChanged(this);
        state = getState();

        if (mAdapter == null) {
            mAdapter = new AccountAdapter();
        }

        getViewPager().setAdapter(mAdapter);
        getLinePageIndicator().setViewPager(getViewPager());

        // Each page swipe recomputes the title, subtitle and menu visibility for the newly shown
        // account.
        getLinePageIndicator().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if(mAdapter != null) {
                    updateTitleAndMenu(getSelectedAccount());
                }
            }
        });
        // The worker is added only when none is found under the tag, so a recreated activity does
        // not add a second one.
        if (getWorker() == null) {
            getSupportFragmentManager().beginTransaction().add(AccountMovementWorker.newInstance(), TAG_MOVEMENT_WORKER).commit();
        }

        AccountImpl[] restoredData = null;
        int restoredAccountIndex = 0;

        // After recreation the saved accounts, page and overlay flag are restored; on a first
        // launch they keep their defaults.
        if(savedInstanceState != null) {
            restoredData = MobilebankApplication.getArray(savedInstanceState.get(DATA_ACCOUNT_LIST), AccountImpl.class);
            restoredAccountIndex = savedInstanceState.getInt(DATA_ACCOUNT_INDEX);
            mOverlayClosed = savedInstanceState.getBoolean(DATA_OVERLAY_CLOSED, false);
        }

        mClearCache = getIntent().getBooleanExtra(DATA_CLEAR_CACHE, false);
        final int agreementIndex = getIntent().getIntExtra(DATA_GROUP_INDEX, -1);
        sharedFavouriteAccount = agreementIndex > -1;

        // Restored accounts are shown at once; otherwise the pager stays empty until the worker
        // calls setAccounts.
        if(restoredData != null) {
            setAccounts(restoredData, restoredAccountIndex);
        }

        // The help overlay is inserted on every creation until the user closes it; the closed flag
        // survives recreation through the saved state.
        if (!mOverlayClosed) {
            insertOverlay(new Overlay() {
                @Override
                public void overlayClosed() {
                    mOverlayClosed = true;
                }

                @Override
                public int getResourceId() {
                    return R.layout.overlay_account_movements;
                }

                @Override
                public boolean onlyShowOnce() {
                    return false;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (restart) {
            restartActivity(false);
        }
        // If the worker is still loading when the activity returns to the foreground, the progress
        // indicator is shown again; done() hides it.
        if(getWorker().isRunning()) {
            showProgressIndicator();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        state.createOptionsMenu(menu, getMenuInflater());

        // Visibility is adjusted only once accounts exist, because getSelectedAccount returns null
        // before then.
        if (mAdapter.getAccounts() != null) {
            state.adjustMenu(getSelectedAccount());
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Account account = getSelectedAccount();
        // Without a selected account, the method returns false before super is consulted, so no
        // item is handled before the accounts load.
        if(account == null) {
            return false;
        }

        // The account's number query is what the action handlers use both for cache lookups and
        // for the launched screens.
        boolean handled = actionItemSelected(item.getItemId(), account.getAccountNumberQuery(), account.getOwnName());
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Finishes and starts a fresh instance on the selected account with agreement index -1, so the
     * new instance is not in shared-favourite mode; it expects accounts to be loaded, since
     * getSelectedAccount returns null otherwise.
     */
    private void restartActivity(final boolean clearCache) {
        finish();

        startActivity(getLauncherIntent(getApplicationContext(), getSelectedAccount().getId(), -1, clearCache));
    }

    @Override
    public void onWorkerReady() {
        // The worker loads accounts for the agreement index from the intent, or -1 when none was
        // given.
        getWorker().getAccounts(getIntent().getIntExtra(DATA_GROUP_INDEX, -1));
    }

    @Override
    protected PagerType getPagerType() {
        return PagerType.LineIndicator;
    }

    @Override
    public void refresh() {
        // Refreshing only clears the worker's account cache, and does nothing when no worker is
        // attached.
        clearCacheAndRefreshList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_ACCOUNT_INDEX, getViewPager().getCurrentItem());
        outState.putSerializable(DATA_ACCOUNT_LIST, mAdapter.getAccounts());
        outState.putBoolean(DATA_OVERLAY_CLOSED, mOverlayClosed);
        outState.putBoolean(DATA_CLEAR_CACHE, mClearCache);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list comes back through the session attribute set in onTransactionSelected and is
        // removed right away; if the current page fragment is not registered yet, it is kept for
        // getUpdatedTransactionList.
        if (requestCode == MovementDetailsActivity.REQUEST_CODE_MOVEMENTDETAILS) {

            final Transaction[] transactions = (Transaction[])MobilebankApplication.getSessionAttribute(SessionKey.CURRENT_TRANSACTION_LIST);
            MobilebankApplication.removeSessionAttribute(SessionKey.CURRENT_TRANSACTION_LIST);
            final AbstractAccountMovementListFragment fragment = mAdapter.getRegisteredFragment(getViewPager().getCurrentItem());
            if (fragment == null) {
                transactionsFromResult = transactions;
            } else {
                transactionsFromResult = null;
                fragment.setNewTransactionsList(transactions);
            }

        } else if (requestCode == AccountMovementUpdateNameActivity.REQUEST_CODE_ACCOUNTNAME_UPDATE) {
            final AbstractAccountMovementListFragment fragment = mAdapter.getRegisteredFragment(getViewPager().getCurrentItem());
            // The title changes only for an OK result that has data while the page fragment
            // exists; a missing name extra gives an empty title.
            if (resultCode == Activity.RESULT_OK ) {
                if (data != null && fragment != null ) {
                    final String mAccountName = data.getExtras().getString(AccountMovementUpdateNameActivity.DATA_NEW_ACCOUNT_NAME, "");
                    setTitle(mAccountName);
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode != SpendingOverviewRecategorizationListActivity.REQUEST_CODE_RECATEGORIZATION) {
            // Force refresh.
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountService.unregisterOnAccountResetListener(this);
        SpendingOverviewService.unregisterCategoryChanged(this);
    }

    /**
     * Clamps an index that is out of range to the first page, e.g. a saved index 3 with two
     * accounts shows page 0; the array must not be empty, because accounts[indexToUse] is read.
     */
    private void setAccounts(final AccountImpl[] accounts, int indexToUse) {
        if(indexToUse >= accounts.length) {
            indexToUse = 0;
        }
        mAdapter.setAccounts(accounts);
        getViewPager().setCurrentItem(indexToUse);
        updateTitleAndMenu(accounts[indexToUse]);
    }

    /**
     * Worker callback: picks the account whose id equals the intent's account extra, e.g. id at
     * position 2 gives index 2, and falls back to 0 when no id matches.
     */
    @Override
    public void setAccounts(AccountImpl[] accounts) {
        if(getIntent().getStringExtra(DATA_ACCOUNT) != null) {
            int indexToUse = 0;

            for(int i = 0, count = accounts.length; i < count; i++) {
                if(accounts[i].getId().equals(getIntent().getStringExtra(DATA_ACCOUNT))) {
                    indexToUse = i;
                    break;
                }
            }
            setAccounts(accounts, indexToUse);
        }
    }

    @Override
    public void done() {
        hideProgressIndicator();
    }

    @Override
    public void onTransactionSelected(int index, Transaction[] list, boolean isLiquidityList) {
        // The full list travels through the session attribute instead of the intent;
        // onActivityResult reads it back under the same key.
        MobilebankApplication.setAttribute(SessionKey.CURRENT_TRANSACTION_LIST, list);

        final Intent result = MovementDetailsActivity.getLauncherIntent(this, index, false, isLiquidityList);
        if (result != null) {
            startActivityForResult(result, MovementDetailsActivity.REQUEST_CODE_MOVEMENTDETAILS);
        }
    }

    @Override
    public void onReservationSelected(int index, Reservation[] list) {
        final Intent result = ReservationDetailsActivity.getLauncherIntent(this, list, index);
        if (result != null) {
            startActivity(result);
        }
    }

    @Override
    public void onFuturePaymentSelected(final int index, final String accountNumber, final FuturePaymentListItem[] list) {
        final Intent result = FuturePaymentDetailsActivity.getLauncherIntent(this, index, accountNumber, list);
        if (result != null) {
            startActivity(result);
        }
    }

    /**
     * Returns null until the add transaction committed in onCreate has run.
     */
    private AccountMovementWorker getWorker() {
        return (AccountMovementWorker)getSupportFragmentManager().findFragmentByTag(TAG_MOVEMENT_WORKER);
    }

    private void clearCacheAndRefreshList() {
        if(getWorker() != null) {
            getWorker().clearAccountCache();
        }
    }

    private void updateTitleAndMenu(Account account) {
        // The own name is preferred for the title, and the formatted id is used when it is empty;
        // the subtitle always shows the formatted id.
        final String title = TextUtils.isEmpty(account.getOwnName()) ? account.getFormattedId() : account.getOwnName();
        setTitle(title);
        setSubtitle(account.getFormattedId());
        state.adjustMenu(account);
    }

    /**
     * Returns true for each recognised item id and false otherwise, so that onOptionsItemSelected
     * can fall back to super.
     */
    private boolean actionItemSelected(final int itemId, final String accountNumber, final String accountName) {
        if (itemId == R.id.action_edit) {
            AccountImpl account = AccountService.getAccountById(accountNumber);
            startActivityForResult(AccountMovementUpdateNameActivity.getLauncherIntent(getMobilbankApplication(), account), AccountMovementUpdateNameActivity.REQUEST_CODE_ACCOUNTNAME_UPDATE);
            return true;
        } else if (itemId == R.id.action_info){
            // If the account cannot be found in the cache, the terms are shown anyway
            final AccountImpl account = AccountService.getAccountById(accountNumber);

            // The "no terms" toast is shown only for a cached account that may not show its terms;
            // an account missing from the cache goes to the terms screen as null.
            if (account != null && !account.mayShowAccountTerms()) {
                DefaultToast.createText(this, R.string.account_noAccountTerms_label, Toast.LENGTH_LONG).show();
            } else {

                startActivity(AccountTermsActivity.getLauncherIntent(this, account, accountName));
            }
            return true;

        } else if(itemId == R.id.action_transfer) {
            // Transfer uses the selected account object directly rather than a cache lookup.
            startActivityForResult(state.getTransferLauncherIntent(this, getSelectedAccount()), 0);
            return true;
        } else if(itemId == R.id.action_giro) {
            final AccountImpl account = AccountService.getAccountById(accountNumber);
            // The giro screen gets the account number when the account is allowed in giro or
            // missing from the cache; otherwise it opens without one.
            if(account == null || account.mayUseInGiro()) {
                startActivityForResult(state.getGiroLauncherIntent(this, accountNumber), 0);
            } else {
                startActivityForResult(state.getGiroLauncherIntent(this), 0);
            }
            return true;
        } else if(itemId == R.id.action_payment) {
            // Payment and snapcash intents come from the bank configuration, both keyed by the
            // account number query.
            startActivityForResult(getBankConfiguration().getPaymentNoIntent(this, accountNumber), 0);
            return true;
        } else if(itemId == R.id.action_snapcash) {

            startActivityForResult(getBankConfiguration().getSnapcashIntent(this, accountNumber), 0);
            return true;
        }
        return false;
    }

    @Override
    public void accountReset() {
        // Only sets a flag; the relaunch happens in onResume, so a reset while in the background
        // takes effect on return.
        restart = true;
    }

    @Override
    public void onReset() {

    }

    /**
     * Overridable source of the State; onCreate calls it once and keeps the result.
     */
    protected State getState() {
        return AccountTransactionConfigurationProvider.getInstance().getAccountMovementState();
    }

    protected AccountImpl getSelectedAccount() {
        if(mAdapter == null || mAdapter.getAccounts() == null) {
            return null;
        } else {
            // The pager's current position indexes straight into the adapter's array, so the two
            // must stay in step through setAccounts.
            return mAdapter.getAccounts()[getViewPager().getCurrentItem()];
        }
    }

    public boolean isSharedFavouriteAccount() {
        return sharedFavouriteAccount;
    }

    @Override
    public Transaction[] getUpdatedTransactionList(AbstractAccountMovementListFragment movementListFragment) {
        // A one-shot handoff: the pending list is returned once and cleared, so a second caller
        // gets null.
        if(mAdapter != null && transactionsFromResult != null) {
            final Transaction[] result = transactionsFromResult;
            transactionsFromResult = null;
            return result;
        }
        return null;
    }

    @Override
    public void onCategoryChanged() {
        MobilebankApplication.userRequestedRefresh();
    }

    @Override
    public void onAccountCacheCleared() {
        // The reset listener is removed before relaunching, then a refresh is flagged and the
        // activity restarts with cache clearing on.
        AccountService.unregisterOnAccountResetListener(this);

        MobilebankApplication.userRequestedRefresh();
        restartActivity(true);
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    /**
     * Menu items are captured in createOptionsMenu and stay null until then, which the null checks
     * in adjustMenu allow for; transfer and payment show only for debit accounts, and edit is
     * hidden for shared agreement accounts.
     */
    public static abstract class NOState implements State {
        private MenuItem itemTransfer;
        private MenuItem itemPayment;
        private MenuItem itemEdit;
        @Override
        public AbstractAccountMovementListFragment newMovementListInstance(Account account, boolean loadFuturePaymentsEnabled, boolean isSharedFavouriteAccount, boolean clearCache) {
            // The caller's loadFuturePaymentsEnabled and shared-favourite flags are passed on
            // unchanged.
            return NOAccountMovementListFragment.newInstance(account, loadFuturePaymentsEnabled, false, isSharedFavouriteAccount, clearCache);
        }

        @Override
        public void adjustMenu(Account account) {
            if (itemTransfer != null) {
                itemTransfer.setVisible(account.isDebetAccount());
            }
            if (itemPayment != null) {
                itemPayment.setVisible(account.isDebetAccount());
            }
            if (itemEdit != null) {
                final boolean isEditable = account != null && !(account instanceof SharedAgreementAccount);
                itemEdit.setVisible(isEditable);
            }
        }

        @Override
        public void createOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.account_menu_no, menu);
            itemTransfer = menu.findItem(R.id.action_transfer);
            itemPayment = menu.findItem(R.id.action_payment);
            itemEdit = menu.findItem(R.id.action_edit);
        }
    }

    /**
     * Adds snapcash, visible only for debit accounts, on top of the parent rules; it keeps its own
     * edit reference from the same menu and applies the same edit rule.
     */
    public static abstract class EikaState extends NOState {

        private MenuItem itemSnapCash;
        private MenuItem itemEdit;
        @Override
        public void adjustMenu(Account account) {
            super.adjustMenu(account);
            if (itemSnapCash != null) {
                itemSnapCash.setVisible(account.isDebetAccount());
            }
            if (itemEdit != null) {
                final boolean isEditable = account != null && !(account instanceof SharedAgreementAccount);
                itemEdit.setVisible(isEditable);
            }
        }

        @Override
        public void createOptionsMenu(Menu menu, MenuInflater inflater) {
            // The parent inflates the menu first, so the items looked up here exist when the menu
            // contains them.
            super.createOptionsMenu(menu, inflater);
            itemSnapCash = menu.findItem(R.id.action_snapcash);
            itemEdit = menu.findItem(R.id.action_edit);
        }
    }

    /**
     * Credit variant: after the parent rules run, transfer, payment and snapcash are always
     * hidden, and future payments are never loaded.
     */
    public static abstract class EikaCreditState extends NOState {

        private MenuItem itemTransfer;
        private MenuItem itemPayment;
        private MenuItem itemSnapCash;
        private MenuItem itemEdit;

        @Override
        public AbstractAccountMovementListFragment newMovementListInstance(Account account, boolean loadFuturePaymentsEnabled, boolean isSharedFavouriteAccount, boolean clearCache) {
            // loadFuturePaymentsEnabled is ignored and false is passed in its place.
            return NOAccountMovementListFragment.newInstance(account, false, false, isSharedFavouriteAccount, clearCache);
        }

        @Override
        public void adjustMenu(Account account) {
            // The parent runs first so that the forced hiding below overrides its debit-based
            // visibility.
            super.adjustMenu(account);

            if (itemTransfer != null) {
                itemTransfer.setVisible(false);
            }
            if (itemPayment != null) {
                itemPayment.setVisible(false);
            }
            if (itemSnapCash != null) {
                itemSnapCash.setVisible(false);
            }
            if (itemEdit != null) {
                final boolean isEditable = account != null && !(account instanceof SharedAgreementAccount);
                itemEdit.setVisible(isEditable);
            }
        }

        @Override
        public void createOptionsMenu(Menu menu, MenuInflater inflater) {
            super.createOptionsMenu(menu, inflater);
            itemTransfer = menu.findItem(R.id.action_transfer);
            itemPayment = menu.findItem(R.id.action_payment);
            itemSnapCash = menu.findItem(R.id.action_snapcash);
            itemEdit = menu.findItem(R.id.action_edit);
        }
    }

    /**
     * Uses its own menu and list fragment; transfer and giro are shown only for debit accounts,
     * and the shared-favourite flag is not passed to the fragment.
     */
    public static abstract class DKState implements State {
        private MenuItem itemTransfer;

        private MenuItem itemGiro;

        private MenuItem itemEdit;

        @Override
        public AbstractAccountMovementListFragment newMovementListInstance(Account account, boolean loadFuturePaymentsEnabled, boolean isSharedFavouriteAccount, boolean clearCache) {
            return DKAccountMovementListFragment.newInstance(account, loadFuturePaymentsEnabled, clearCache);
        }

        @Override
        public void createOptionsMenu(Menu menu, MenuInflater menuInflater) {
            // The items found below stay null when the inflated menu lacks them, and adjustMenu
            // then skips them.
            menuInflater.inflate(R.menu.account_menu, menu);
            itemTransfer = menu.findItem(R.id.action_transfer);
            itemGiro = menu.findItem(R.id.action_giro);
            itemEdit = menu.findItem(R.id.action_edit);
        }

        @Override
        public void adjustMenu(Account account) {
            if(itemTransfer != null) {
                itemTransfer.setVisible(account.isDebetAccount());
            }
            if(itemGiro != null) {
                itemGiro.setVisible(account.isDebetAccount());
            }
            if(itemEdit != null) {
                final boolean isEditable = account != null && !(account instanceof SharedAgreementAccount);
                itemEdit.setVisible(isEditable);
            }
        }
    }
}
