/*
 * Shows one account's movements in an expandable list with up to three groups: future payments
 * (optional), reservations and booked transactions, under a header built by a pluggable State
 * strategy. The arguments Bundle from createInitialArgsBundle carries the account and the flags
 * that every later step reads back. onActivityCreated builds the adapter, header and list
 * listeners. The first page comes through the TaskProvider's loadData and dataLoaded, and further
 * pages come from the list's load-more listener calling getTransactions(). Future payments are
 * fetched only when their group is tapped. Row taps go to the host activity through Callback,
 * which onAttach requires the activity to implement.
 */
package dk.daldelia.android.accounttransaction;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.HeaderThreeLine;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PullToloadMoreTransformer;
import dk.daldelia.android.TaskManagerFragment;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.EntityKeyMapper;
import dk.daldelia.android.accounttransaction.model.AccountMovements;
import dk.daldelia.android.accounttransaction.model.AccountTransaction;
import dk.daldelia.android.accounttransaction.model.FuturePaymentListItem;
import dk.daldelia.android.accounttransaction.model.PendingTransfer;
import dk.daldelia.android.accounttransaction.model.Reservation;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.accounttransaction.service.AccountTransactionService;
import dk.daldelia.android.accounttransaction.service.FuturePaymentService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.task.AbstractAsync;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A fragment showing the movements of an account.
 * <p>
 * Activities containing this fragment MUST implement the {@link dk.daldelia.android.accounttransaction.AbstractAccountMovementListFragment.Callback}
 */
public abstract class AbstractAccountMovementListFragment extends TaskManagerFragment<Void, AccountMovements> {

    /**
     * Strategy that fills the header's text lines from an account; setUpHeader picks the
     * implementation through AccountTransactionConfigurationProvider, so the two states below are
     * alternatives, not steps.
     */
    public static interface State {
        public void setUpHeader(Context context, HeaderThreeLine header, Account account, AbstractAccountMovementListFragment fragment);
    }

    /**
     * Puts the balance title and primary amount first, and shows the available amount as a second
     * pair only for non-loan accounts whose balance differs from the available amount.
     */
    public static class DefaultState implements State {

        @Override
        public void setUpHeader(Context context, HeaderThreeLine header, Account account, AbstractAccountMovementListFragment fragment) {
            header.setTextFirst(R.string.transactions_balance_title);

            // Goes through the fragment's overridable getHeaderAmount, so a subclass can change
            // which amount this state shows.
            Amount primaryAmount = fragment.getHeaderAmount(account);
            String primaryAmountString = context.getString(R.string.app_amount_label_android,
                    fragment.getBankConfiguration().formatAmount(primaryAmount, true));
            // Zero counts as non-negative and uses the normal colour; for example -150 is drawn in
            // the error colour and 0 is not.
            if (primaryAmount.getValue() >= 0) {
                header.setTextSecond(primaryAmountString);
            } else {
                header.setTextSecond(primaryAmountString, fragment.getErrorTextColor());
            }
            // For example balance 1000 and available 800 shows "available" with 800 as the third
            // and fourth lines; equal values, or any loan, hide the pair.
            if (!account.isLoan() && (account.getAmount().getValue() != account.getAvailableAmount().getValue())) {
                header.setTextThird(R.string.account_available_label);
                String amount = context.getString(R.string.app_amount_label_android,
                        fragment.getBankConfiguration().formatAmount(account.getAvailableAmount(), true));
                header.setTextFourth(amount);
            } else {
                // GONE hides both lines and frees their space in the header.
                header.showThirdAndFourth(View.GONE);
            }
        }
    }

    /**
     * Orders the header by account type: loans show the balance (secondary amount) first and the
     * available amount second, other accounts show the available amount first and the balance
     * second.
     */
    public static class NOState implements State {

        @Override
        public void setUpHeader(Context context, HeaderThreeLine header, Account account, AbstractAccountMovementListFragment fragment) {
            if (account.isLoan()) {
                header.setTextFirst(R.string.transactions_balance_title);

                // Reads the secondary amount straight from the preferences, so an override of
                // getHeaderAmount has no effect on this state.
                Amount amount = AccountConfigurationProvider.getInstance().getAmountPreferences().getSecondaryAmount(account);
                String amountString = context.getString(R.string.app_amount_label_android,
                        fragment.getBankConfiguration().formatAmount(amount, true));
                if (amount.getValue() >= 0) {
                    header.setTextSecond(amountString);
                } else {
                    header.setTextSecond(amountString, fragment.getErrorTextColor());
                }

                // Only this loan branch checks the available amount for null before comparing it
                // with the balance.
                if ( (account.getAvailableAmount() != null) && (account.getAmount().getValue() != account.getAvailableAmount().getValue())) {
                    header.setTextThird(R.string.account_available_label);
                    String availableAmount = context.getString(R.string.app_amount_label_android,
                            fragment.getBankConfiguration().formatAmount(account.getAvailableAmount(), true));
                    header.setTextFourth(availableAmount);
                } else {
                    header.showThirdAndFourth(View.GONE);
                }
            } else {
                // Non-loan accounts lead with the available amount, and no sign colouring is
                // applied to it.
                header.setTextFirst(R.string.account_available_label);
                String availableAmount = context.getString(R.string.app_amount_label_android,
                        fragment.getBankConfiguration().formatAmount(account.getAvailableAmount(), true));
                header.setTextSecond(availableAmount);

                // isLoan() is already false in this branch, so only the balance versus available
                // comparison decides whether the balance pair is shown.
                if (!account.isLoan() && (account.getAmount().getValue() != account.getAvailableAmount().getValue())) {
                    header.setTextThird(R.string.transactions_balance_title);

                    Amount amount = AccountConfigurationProvider.getInstance().getAmountPreferences().getSecondaryAmount(account);
                    String secondAmount = context.getString(R.string.app_amount_label_android,
                            fragment.getBankConfiguration().formatAmount(amount, true));
                    if (amount.getValue() >= 0) {
                        header.setTextFourth(secondAmount);
                    } else {
                        header.setTextFourth(secondAmount, fragment.getErrorTextColor());
                    }
                } else {
                    header.showThirdAndFourth(View.GONE);
                }
            }
        }
    }

    /**
     * Holds the ids of a transaction list, the selected transaction and its list position together
     * as one final set of values.
     */
    static class AccountTransactionLauncher {
        public AccountTransactionLauncher(String[] transactionIds, AccountTransaction selectedTransaction, int listPosition) {
            this.ids = transactionIds;
            this.transaction = selectedTransaction;
            this.position = listPosition;
        }

        final String[] ids;
        final AccountTransaction transaction;
        final int position;
    }

    private static final String DATA_FUTURE_PAYMENTS_IN_TOTAL = "DATA_FUTURE_PAYMENTS_IN_TOTAL";
    private static final String DATA_RESERVED_PAYMENTS_IN_TOTAL = "DATA_RESERVED_PAYMENTS_IN_TOTAL";
    private static final String DATA_TRANSACTION_LIST_TO_DATE = "DATA_TRANSACTION_LIST_TO_DATE";
    static final String DATA_ACCOUNT = "DATA_ACCOUNT";
    /**
     * These keys are prefixed with the fully qualified class name so they cannot clash with other
     * entries in the same arguments Bundle.
     */
    private static final String DATA_LOAD_FUTURE_PAYMENTS_ENABLED = AbstractAccountMovementListFragment.class.getName() + "DATA_LOAD_FUTURE_PAYMENTS_ENABLED";
    private static final String DATA_FUTURE_PAYMENT_LIST = AbstractAccountMovementListFragment.class.getName() + "DATA_FUTURE_PAYMENT_LIST";
    private static final String DATA_TRANSACTION_LIST = AbstractAccountMovementListFragment.class.getName() + "DATA_TRANSACTION_LIST";
    private static final String DATA_IS_CREDIT_CARD = AbstractAccountMovementListFragment.class.getName() + "DATA_IS_CREDIT_CARD";
    private static final String DATA_IS_SHARED_FAVOURITE_ACCOUNT = AbstractAccountMovementListFragment.class.getName() + "DATA_IS_SHARED_FAVOURITE_ACCOUNT";
    private static final String DATA_CLEAR_CACHE_REQUESTED = AbstractAccountMovementListFragment.class.getName() + "DATA_CLEAR_CACHE_REQUESTED";
    private static final String DATA_RESERVATION_LIST = AbstractAccountMovementListFragment.class.getName() + "DATA_RESERVATION_LIST";
    protected boolean reservationsRequested = false;

    /**
     * Builds the arguments read later by getAccount, isFuturePaymentsEnabled and
     * isClearCacheRequested; the credit-card and shared-favourite keys are not written here, so
     * those flags read as false.
     */
    protected static Bundle createInitialArgsBundle(Account account, boolean isFuturePaymentsEnabled, boolean isClearCacheRequested) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_ACCOUNT, account);
        arguments.putBoolean(DATA_LOAD_FUTURE_PAYMENTS_ENABLED, isFuturePaymentsEnabled);
        arguments.putBoolean(DATA_CLEAR_CACHE_REQUESTED, isClearCacheRequested);
        return arguments;
    }

    /**
     * Adds the two extra flags on top of the three-argument form; DATA_IS_CREDIT_CARD later
     * chooses which search service getTransactions calls.
     */
    protected static Bundle createInitialArgsBundle(Account account, boolean isFuturePaymentsEnabled, boolean isCreditCard, boolean isSharedFavouriteAccount, boolean isClearCacheRequested) {
        Bundle arguments = createInitialArgsBundle(account, isFuturePaymentsEnabled, isClearCacheRequested);
        arguments.putBoolean(DATA_IS_CREDIT_CARD, isCreditCard);
        arguments.putBoolean(DATA_IS_SHARED_FAVOURITE_ACCOUNT, isSharedFavouriteAccount);
        return arguments;
    }

    /**
     * Group positions inside the adapter; they are static, so all instances share them, and each
     * onActivityCreated reassigns them to match its account before the listeners and
     * getFuturePayments read them.
     */
    private static int GROUP_INDEX_FUTURE_PAYMENTS = 0, GROUP_INDEX_RESERVED_PAYMENTS = 1, GROUP_INDEX_TRANSACTIONS = 2;

    /**
     * The Adapter which will be used to populate the ListView with
     * Views.
     */
    private AccountTransactionExpandableAdapter mAdapter;

    /**
     * Loading data at end of list indicator.
     */
    private LinearLayout mListFooter;

    /**
     * Created once per fragment instance and reinitialised on each onActivityCreated with the
     * current activity and loading label.
     */
    private PullToloadMoreTransformer mPullToloadMoreTransformer = null;

    /**
     * The host activity, cast in onAttach; all row taps and the refreshed list in
     * onActivityCreated go through it.
     */
    private Callback mListener;

    /**
     * Totals reapplied to the adapter when the view is created again
     */
    private String mFuturePaymentsInTotal;
    /**
     * Set by setTotalAmountForReservedPayments; like mFuturePaymentsInTotal it is pushed back into
     * the adapter at the end of onActivityCreated.
     */
    private String mReservedPaymentsInTotal;

    /** Callbacks for the hosting activity */
    public static interface Callback {

        /**
         * Allows to retrieve latest transaction list after payment selected and before detail screen opens
         */
        public Transaction[] getUpdatedTransactionList(AbstractAccountMovementListFragment fragment);

        /**
         * Called when a transaction is selected
         */
        public void onTransactionSelected(int position, Transaction[] transaction, boolean isLiquidyZone);

        /**
         * Called when future payment is selected
         */
        public void onFuturePaymentSelected(int position, String accountNo, FuturePaymentListItem[] futurePayments);

        /**
         * Called when reservation is selected.
         */
        public void onReservationSelected(int position, Reservation[] reservations);

    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment.
     */
    public AbstractAccountMovementListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement Callback, which makes
        // that interface a hard requirement.
        mListener = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.accountmovements_listview_ext, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Wires everything once the view exists; the adapter must exist before
        // setNewTransactionsList, which ignores calls while it is null, and before the list view
        // receives it.
        super.onActivityCreated(savedInstanceState);

        Account account = getAccount();
        // For accounts that may not show movements only the notice is shown and the method
        // returns, so no adapter, footer or listener is created on this path.
        if (!account.mayShowAccountMovement()) {
            TextView empty = (TextView) getView().findViewById(android.R.id.empty);
            empty.setText(R.string.account_noAccountMovment_label);
            empty.setVisibility(View.VISIBLE);
            return;
        }

        // Three integer resources set the adapter's paging: how many days each request covers, the
        // overall download limit and how far before today loading may go.
        int requestFinancialDataTimeOut = getResources().getInteger(R.integer.account_movements_max_days_to_download);
        int numberOfDaysPerRequest = getResources().getInteger(R.integer.account_movements_days_pr_request);
        int maxDaysToLoadBeforeToday = getResources().getInteger(R.integer.account_movements_max_days_to_load_before_today);

        // Set up ListView footer
        mListFooter = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.accountmovements_listview_footer, null);

        // Set the adapter
        if (mAdapter == null) {
            AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled();
            // Created only when absent, so rows already loaded into this fragment instance survive
            // a rebuild of its view.
            mAdapter = new AccountTransactionExpandableAdapter(
                    numberOfDaysPerRequest,
                    requestFinancialDataTimeOut,
                    maxDaysToLoadBeforeToday,
                    this,
                    account.getCurrency(),
                    false/*notLoadSpendingOverviewTransactionStatus*/,
                    account.isLiquidityZone(),
                    (account.supportFuturePayments() && isFuturePaymentsEnabled())
            );
        }

        // Ensure that when this fragment is created again (eg. On config change) then we have the latest list
        Transaction[] latestTransactionList = mListener.getUpdatedTransactionList(this);
        // Lets the host replace the adapter's movement list with its current one; a null result
        // keeps what the adapter already has.
        if (latestTransactionList != null) setNewTransactionsList(latestTransactionList);

        // Needs getView(), so it can only run after onCreateView.
        setUpHeader();

        ExpandableListViewPager listView = getListView();
        // Created lazily here and reused on later calls.
        if (mPullToloadMoreTransformer == null) mPullToloadMoreTransformer = new PullToloadMoreTransformer();
        mPullToloadMoreTransformer.init(getActivity(), getResources().getString(R.string.transactions_loadingMorePayments_label));
        // The adapter is handed to the list before any groups are expanded.
        listView.setAdapter(mAdapter, mPullToloadMoreTransformer);

        // Same condition the adapter was built with. Without future payments the groups shift down
        // one: reservations and the future-payment index both become 0 and transactions 1. A tap
        // on group 0 then fails the support check below and falls through to the normal expand.
        final boolean futurePaymentsEnabled = (account.supportFuturePayments() && isFuturePaymentsEnabled());
        if (futurePaymentsEnabled) {
            GROUP_INDEX_FUTURE_PAYMENTS = 0;
            GROUP_INDEX_RESERVED_PAYMENTS = 1;
            GROUP_INDEX_TRANSACTIONS = 2;
        } else {
            // Only movements list should be visible
            GROUP_INDEX_FUTURE_PAYMENTS = 0;
            GROUP_INDEX_RESERVED_PAYMENTS = 0;
            GROUP_INDEX_TRANSACTIONS = 1;
        }
        // Transactions and reservations start expanded; the future-payment group stays collapsed
        // until getFuturePayments succeeds and expands it.
        listView.expandGroup(GROUP_INDEX_TRANSACTIONS);
        listView.expandGroup(GROUP_INDEX_RESERVED_PAYMENTS);

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming the click keeps the group closed while it is empty. Once payments are
                // loading or loaded, the method returns false and the list toggles the group as
                // usual.
                if ((groupPosition == GROUP_INDEX_FUTURE_PAYMENTS)) {
                    if (account.supportFuturePayments()
                            && isFuturePaymentsEnabled()
                            && !mAdapter.isFuturePaymentsLoading()
                            && !mAdapter.isFuturePaymentsLoaded()) {
                        getFuturePayments(getAccount().getId());
                        // return true to prevent expanding the group until the future payments are loaded.
                        return true;
                    }
                }
                return false;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Each branch passes the whole list of that row's type, with childPosition as the
                // index into it, so the host can page through neighbouring items.
                AccountTransaction child = mAdapter.getChild(groupPosition, childPosition);
                switch (child.getTransactionType()) {
                    case MOVEMENT:
                        mListener.onTransactionSelected(childPosition, mAdapter.getTransactionsList().toArray(new Transaction[0]), getAccount().isLiquidityZone());
                        break;
                    case FUTURE_PAYMENT:
                        mListener.onFuturePaymentSelected(childPosition, getAccount().getId(), mAdapter.getFuturePayments());
                        break;
                    case RESERVATION:
                        mListener.onReservationSelected(childPosition, mAdapter.getReservationList().toArray(new Reservation[0]));
                        break;
                    default:
                        // Other row types are left to the list view's default handling.
                        return false;
                }
                return true;
            }
        });

        listView.setLoadMoreListener(new ExpandableListViewPager.LoadMoreListener() {

            @Override
            public void loadMoreItems() {
                // Paging uses the listener built in getTransactions(), which merges results into
                // the adapter instead of going through the TaskProvider.
                getTransactions();
            }
        });

        // Refreshes the empty notice for whatever the adapter already holds after a rebuild.
        showEmptyText();

        // Totals kept from earlier responses are reapplied here so the group subtitles reappear
        // after the view is rebuilt.
        if (mFuturePaymentsInTotal != null) {
            mAdapter.setFuturePaymentsSecondText(mFuturePaymentsInTotal);
        }
        if (mReservedPaymentsInTotal != null) {
            mAdapter.setReservedPaymentsSecondText(mReservedPaymentsInTotal);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Called by the host as well as by onActivityCreated; it does nothing until the adapter
     * exists. Arrays.asList gives a fixed-size list backed by the given array.
     */
    public void setNewTransactionsList(Transaction[] transactions) {
        if (mAdapter != null && transactions != null) {
            List<Transaction> allTransaction = Arrays.asList(transactions);
            mAdapter.setTransactionList(allTransaction);
        }
    }

    /**
     * Fetches the next page for load-more. On success, transactions and reservations are merged
     * into the adapter; unlike dataLoaded, it leaves the reserved-payments total unchanged.
     */
    private AbstractAsync.AsyncTaskWrapper<Void, AccountMovements> getTransactions() {
        return getTransactions(new AbstractResponseListener<AccountMovements>(this) {

            @Override
            public void success(AccountMovements result) {
                // Results that arrive after the fragment is detached are dropped, since adding
                // rows also touches the view through showEmptyText.
                if (result != null && AbstractAccountMovementListFragment.this.isAdded()) {
                    // If reservations is null, the server did not transfer any reservations.
                    // Instantiate a list so adapter do not keep old ones.
                    Reservation[] reservations = result.getReservations() == null ? new Reservation[0] : result.getReservations();

                    addAccountTransaction(result.getTransactions(), reservations);
                }
            }

            @Override
            public void cancel() {
                super.cancel();
                // Clears the progress indicator, footer and task state straight away when the
                // request is cancelled.
                stop();
            }

            @Override
            public void error(NetworkError networkError, AccountMovements originalResult) {
                super.error(networkError, originalResult);
                // An error only removes the footer here.
                AbstractAccountMovementListFragment.this.showLoadingFooter(false);
            }

            @Override
            public void done() {
                super.done();
                // A cancelled request has already run stop() in cancel(), so done() skips it and
                // stopped() is not reported twice.
                if (!isCanceled())
                    stop();
            }

            // Clears both loading indicators and then tells the task-manager base class through
            // stopped() that the request has ended.
            private void stop() {
                AbstractAccountMovementListFragment.this.hideProgressIndicator();
                AbstractAccountMovementListFragment.this.showLoadingFooter(false);
                AbstractAccountMovementListFragment.this.stopped();
            }
        });
    }

    /**
     * Shared by paging and the initial load. It shows the footer first, then builds the search key
     * from the adapter's current date window, the subclass's requestReservations(), the
     * clear-cache flag and the account's entity key. mAdapter must already exist.
     */
    protected AbstractAsync.AsyncTaskWrapper<Void, AccountMovements> getTransactions(AbstractResponseListener<AccountMovements> listener) {
        showLoadingFooter(true);

        Map<String, Object> searchEntityKey = EntityKeyMapper.convertToTransactionSearchEntityKey(mAdapter.getFromDate(), mAdapter.getToDate(), requestReservations(), isClearCacheRequested(), getAccount().getEntityKey());

        // A missing credit-card flag reads as false, so the regular account search is the default.
        if (!getArguments().getBoolean(DATA_IS_CREDIT_CARD)) {
            return AccountTransactionService.getAccountSearch(listener, searchEntityKey);
        } else {
            return AccountTransactionService.getAccountCreditcardSearch(listener, searchEntityKey);
        }
    }

    /**
     * Loads the account's future payments on demand. It marks the group as loading, and on success
     * expands the group, sets its total and adds the rows. An empty answer shows a toast instead.
     * Both error and done clear the loading flag.
     */
    private void getFuturePayments(final String accountNo) {

        mAdapter.showFuturePaymentsLoading(true);

        FuturePaymentService.getFuturePayments(new AbstractResponseListener<PendingTransfer>(this) {

            @Override
            public void success(PendingTransfer pendingTransfers) {
                // Skips all work once the fragment is detached or its view is gone, because the
                // rest needs the list view and a context.
                if (!AbstractAccountMovementListFragment.this.isAdded() || getListView() == null) return;
                List<FuturePaymentListItem> futurePaymentsTransactions = null;
                // A null response, null payments or an empty array all leave the list null and end
                // in the toast branch.
                if (pendingTransfers != null && pendingTransfers.getPayments() != null && pendingTransfers.getPayments().length > 0) {
                    futurePaymentsTransactions = Arrays.asList(pendingTransfers.getPayments());
                }

                if (futurePaymentsTransactions != null) {
                    getListView().expandGroup(GROUP_INDEX_FUTURE_PAYMENTS);

                    // Set total amount for futurepayments
                    Amount totalAmount = pendingTransfers.getAmountTotal();
                    String futurePaymentsSecondText = getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android, MobilebankConfiguration.getInstance().formatAmount(totalAmount, false));
                    // The currency is appended only when both currencies are known and differ; for
                    // example a total in EUR on a DKK account gets " EUR" added after the
                    // formatted amount.
                    if (totalAmount.getCurrency() != null && getAccount() != null && getAccount().getCurrency() != null && !(totalAmount.getCurrency().equals(getAccount().getCurrency()))) {
                        // Append the amount's currency if different from the account currency.
                        futurePaymentsSecondText += " " + totalAmount.getCurrency();
                    }
                    // Kept so onActivityCreated can restore the subtitle after the view is
                    // rebuilt.
                    mFuturePaymentsInTotal = futurePaymentsSecondText;
                    mAdapter.setFuturePaymentsSecondText(mFuturePaymentsInTotal);
                    addFuturePaymentsTransaction(futurePaymentsTransactions.toArray(new FuturePaymentListItem[0]));
                } else {
                    DefaultToast.createText(getActivity(), R.string.futurePaymentDetails_empty_label, Toast.LENGTH_LONG).show();
                }

                ExpandableListView listView = getListView();
                if (  listView != null ) {
                    // Selects the flat position equal to the number of future payments, then
                    // smooth-scrolls to the top of the list.
                    if (mAdapter.getFuturepaymentsList().size() > 0) {
                        listView.setSelection(mAdapter.getFuturepaymentsList().size());
                        listView.smoothScrollToPosition(0);
                    }
                }
            }

            @Override
            public void error(NetworkError networkError, PendingTransfer originalResult) {
                super.error(networkError, originalResult);
                // Clearing the loading flag lets a later tap on the group start a new request if
                // nothing was loaded.
                mAdapter.showFuturePaymentsLoading(false);
            }

            @Override
            public void done() {
                super.done();
                mAdapter.showFuturePaymentsLoading(false);
            }

        }, accountNo);
    }

    @Override
    protected boolean isLoaded() {
        // The short-circuit means the adapter is never consulted for accounts without movements,
        // which is also the path where onActivityCreated creates no adapter.
        return !getAccount().mayShowAccountMovement() || mAdapter.isInitialLoad();
    }

    @Override
    protected TaskProvider<Void, AccountMovements> getTaskProvider() {
        // Used by the task-manager base class for the first load; loadData reuses
        // getTransactions(listener), so paging and the first load build the same search.
        return new TaskProvider<Void, AccountMovements>() {

            @Override
            public AbstractAsync.AsyncTaskWrapper<Void, AccountMovements> loadData(AbstractResponseListener<AccountMovements> listener) {
                return getTransactions(listener);
            }

            @Override
            public void dataLoaded(AccountMovements data) {
                if (data != null) {
                    if (isAdded()) {
                        // Only this first-load path updates the reserved-payments total; pages
                        // fetched later leave it unchanged.
                        setTotalAmountForReservedPayments(data.getTotalReservationsAmount());
                        TransactionImpl[] transactions = data.getTransactions();
                        // If reservations is null, the server did not transfer any reservations.
                        // Instantiate a list so adapter do not keep old ones.
                        Reservation[] reservations = data.getReservations() == null ? new Reservation[0] : data.getReservations();

                        addAccountTransaction(transactions, reservations);
                    }
                }
            }
        };
    }

    private void setTotalAmountForReservedPayments(Amount totalAmount) {
        // A null total leaves this empty string, which clears any earlier subtitle in both the
        // field and the adapter.
        String totalText = "";

        if (totalAmount != null) {
            totalText = getContext().getResources().getString(R.string.transactions_amountAndCurreny_label_android, MobilebankConfiguration.getInstance().formatAmount(totalAmount, false));
            if (totalAmount.getCurrency() != null && getAccount() != null && getAccount().getCurrency() != null && !(totalAmount.getCurrency().equals(getAccount().getCurrency()))) {
                // Append the amount's currency if different from the account currency.
                totalText += " " + totalAmount.getCurrency();
            }
        }

        mReservedPaymentsInTotal = totalText;

        mAdapter.setReservedPaymentsSecondText(totalText);
    }

    /**
     * Each subclass decides whether the movement search should also ask for reservations.
     */
    protected abstract boolean requestReservations();

    private void addAccountTransaction(AccountTransaction[] transactions, AccountTransaction[] reservations) {
        // Both arrays must be non-null, since Arrays.asList throws NullPointerException for a null
        // array; callers replace null reservations with an empty array but pass the transactions
        // through unchanged.
        addAccountTransaction(Arrays.asList(transactions), Arrays.asList(reservations));
    }

    private void addAccountTransaction(List<AccountTransaction> transactions, List<AccountTransaction> reservations) {
        // The footer is removed before the rows are added, and the empty notice is refreshed
        // afterwards from the adapter's new contents.
        showLoadingFooter(false);
        mAdapter.addAccountTransaction(transactions, reservations);
        showEmptyText();
    }

    private void addFuturePaymentsTransaction(AccountTransaction[] transactions) {
        addFuturePaymentsTransaction(Arrays.asList(transactions));
    }

    private void addFuturePaymentsTransaction(List<AccountTransaction> futurePayments) {
        // Appends the payments to the adapter and re-evaluates the empty notice, which depends on
        // all groups.
        mAdapter.addFuturePayments(futurePayments);
        showEmptyText();
    }

    protected Account getAccount() {
        // Reads the account back from the Bundle on each call, so it requires arguments built by
        // createInitialArgsBundle.
        return (Account) getArguments().getSerializable(DATA_ACCOUNT);
    }

    protected boolean isFuturePaymentsEnabled() {
        // Defaults to true when the key is absent, unlike the other flags, which default to false.
        return getArguments().getBoolean(DATA_LOAD_FUTURE_PAYMENTS_ENABLED, true);
    }

    protected Amount getHeaderAmount(Account account) {
        // Used by DefaultState for the header's main amount; subclasses may override it to show
        // another amount.
        return AccountConfigurationProvider.getInstance().getAmountPreferences().getPrimaryAmount(account);
    }

    private ExpandableListViewPager getListView() {
        // Returns null before the view is created or after it is destroyed, which the async
        // callbacks check for.
        return getView() != null ? (ExpandableListViewPager) getView().findViewById(R.id.listViewPager) : null;
    }

    /**
     * Show empty text if adapter has no items
     */
    private void showEmptyText() {
        // Does nothing without a view. Otherwise the notice text and visibility follow
        // mAdapter.isEmpty() on each call.
        if (getView() != null) {
            TextView emptyText = (TextView) getView().findViewById(android.R.id.empty);
            if (mAdapter.isEmpty()) {
                // Show the empty text
                emptyText.setText(R.string.transactions_empty_label);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    protected boolean isSharedFavouriteAccount() {
        return getArguments().getBoolean(DATA_IS_SHARED_FAVOURITE_ACCOUNT);
    }

    protected boolean isClearCacheRequested() {
    	// False unless the Bundle set it; the value is passed into every search key built in
    	// getTransactions(listener).
    	return getArguments().getBoolean(DATA_CLEAR_CACHE_REQUESTED);
    }

    /**
     * Show or hide footer view
     */
    private void showLoadingFooter(boolean show) {

        // The footer is only inflated in onActivityCreated, so calls made before that, or for
        // accounts without movements, do nothing.
        if (mListFooter == null) return;

        ExpandableListViewPager listView = getListView();
        // A true argument adds the footer view and a false one removes it, so calls are expected
        // to alternate.
        if (show) {
            listView.addFooterView(mListFooter);
        } else {
            listView.removeFooterView(mListFooter);
        }
    }

    private void setUpHeader() {
        HeaderThreeLine header = (HeaderThreeLine) getView().findViewById(R.id.account_movements_header);

        Account account = getAccount();

        // The configured State decides the header layout, for example NOState's available-first
        // order for non-loan accounts; this method needs the view, which is why onActivityCreated
        // calls it only after the view exists.
        AccountTransactionConfigurationProvider.getInstance().getAbstractAccountMovementListFragmentState().setUpHeader(getContext(), header, account, this);

    }

}
