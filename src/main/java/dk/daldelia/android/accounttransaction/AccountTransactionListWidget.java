/*
 * Shows one account as a widget: a summary row with its balances and its most recent transactions,
 * plus footer actions for payments, transfers, the full movement list and removal. Creation reads
 * the account id from the widget arguments and then chains asynchronous loads: the account list,
 * the shared agreement accounts when the id is not found and configuration allows it, and finally
 * a transaction search over a date window. Each load returns early while another is running, and
 * each success ends the running state before it starts the next step. Account resets and
 * transaction updates restart the chain through the widget's handler.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AccountListItem;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.ClearingType;
import dk.daldelia.android.account.model.EntityKeyMapper;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.model.AccountMovements;
import dk.daldelia.android.accounttransaction.model.Transaction;
import dk.daldelia.android.accounttransaction.model.TransactionImpl;
import dk.daldelia.android.accounttransaction.service.AccountTransactionService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.AnimationUtils;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountTransactionListWidget extends AbstractWidget implements AccountService.OnAccountReset,
        AccountMovementUpdateService.Callback {

    /**
     * Argument keys filled by createWidgetArguments; the name, localized number and account id are
     * read back through getArgument.
     */
    public static final String ARGUMENT_ENTITY_KEY = "ARGUMENT_ENTITY_KEY";

    public static final String ARGUMENT_NAME = "ARGUMENT_NAME";
    public static final String ARGUMENT_LOCALIZED_ACCOUNT_NUMBER = "ARGUMENT_LOCALIZED_ACCOUNT_NUMBER";

    public static final String ARGUMENT_ACCOUNT_ID = "ARGUMENT_ACCOUNT_ID";
    private static final String DATA_ACCOUNT = AccountTransactionListWidget.class.getName() + ".DATA_ACCOUNT";
    private static final String DATA_TRANSACTIONS = AccountTransactionListWidget.class.getName() + ".DATA_TRANSACTIONS";
    /**
     * Months subtracted on top of the day offset in getFromDate; see the worked window there.
     */
    private static final int MONTH_TO_LOAD = 1;
    /**
     * Upper bound on the transactions kept in onTransactionsLoaded and so on the rows shown.
     */
    private static final int TRANSACTION_COUNT = 3;

    private WidgetList mAccountTransactionsList;
    /**
     * The latest transactions, at most TRANSACTION_COUNT; empty until the first search succeeds
     * unless restored from saved state.
     */
    private List<Transaction> mAccountTransactions;

    private AccountImpl mAccount;
    /**
     * Days after today that the search includes, read from an integer resource in onWidgetCreated;
     * both ends of the date window depend on it.
     */
    private int mDaysToLoadBeforeToday;
    /**
     * Created with no looper argument, so it binds to the thread that constructs the widget, and
     * posted runnables run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Builds the map a new widget instance is constructed with; a null account gives null, not an
     * empty map.
     */
    public static HashMap<String, Object> createWidgetArguments(AccountImpl account) {
        if (account == null) {
            return null;
        }

        HashMap<String, Object> extras = new HashMap<>();

        extras.put(ARGUMENT_ENTITY_KEY, account.getEntityKey());
        extras.put(ARGUMENT_NAME, account.getName());
        extras.put(ARGUMENT_LOCALIZED_ACCOUNT_NUMBER, account.getLocalizedAccountId());
        extras.put(ARGUMENT_ACCOUNT_ID, account.getId());

        return extras;
    }

    public AccountTransactionListWidget(String widgetId, boolean expanded, Map<String, Object> arguments) {
        super(widgetId, expanded, arguments);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.account_transactionlist_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // Read before any load starts, because getToDate and getFromDate use it.
        mDaysToLoadBeforeToday = getResources().getInteger(R.integer.account_movements_max_days_to_load_before_today);
        String localizedAccountNumber = (String) getArgument(ARGUMENT_LOCALIZED_ACCOUNT_NUMBER);
        setSubTitle(localizedAccountNumber);

        // Can be null before the account list is loaded; onAccountLoaded repeats the lookup once
        // the list has arrived.
        mAccount = AccountService.getAccountById(getAccountId());

        mAccountTransactionsList = (WidgetList) findViewById(R.id.accountTransactionListWidgetList);

        // Both groups start hidden: show-all is enabled once the account is found, and the account
        // actions only for a debet account found in onAccountLoaded.
        Menu menu = getWidgetToolbar().getMenu();
        menu.setGroupVisible(R.id.groupAccountActions, false);
        menu.setGroupVisible(R.id.groupShowAll, false);

        // On restore the saved transactions are reused, but onAccountLoaded still looks the
        // account up again and, if it is found, starts a fresh transaction search; this path
        // registers only the account reset listener.
        if (savedInstanceState != null) {
            Transaction[] data = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_TRANSACTIONS), Transaction.class);
            if (data != null) {
                mAccountTransactions = new ArrayList<Transaction>(Arrays.asList(data));
                onAccountLoaded();

                AccountService.registerOnAccountResetListener(this);

                return;
            }
        }

        // Kept non-null so onTransactionsLoaded can read its size even when the search returns no
        // transaction list.
        if (mAccountTransactions == null) {
            mAccountTransactions = new ArrayList<>();
        }

        loadAccount();

        AccountService.registerOnAccountResetListener(this);
        // Both registrations are undone in onDestroy.
        AccountMovementUpdateService.registerTransactionUpdated(this);
    }

    private String getAccountId() {
        return (String) getArgument(ARGUMENT_ACCOUNT_ID);
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle savedInstanceState) {
        super.onSaveWidgetInstanceState(savedInstanceState);

        savedInstanceState.putSerializable(DATA_ACCOUNT, mAccount);
        // Stored as an array, which onWidgetCreated turns back into a list through
        // MobilebankApplication.getArray; a null list is stored as null.
        savedInstanceState.putSerializable(DATA_TRANSACTIONS, mAccountTransactions != null ? mAccountTransactions.toArray(new Transaction[mAccountTransactions.size()]) : null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AccountService.unregisterOnAccountResetListener(this);
        AccountMovementUpdateService.unregisterTransactionUpdated(this);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Keeps the first TRANSACTION_COUNT transactions in the order the search returned them, then
     * redraws the summary, the list or the empty view, and the title. A null response or a null
     * transaction list leaves the previous list in place, so the widget redraws with old or empty
     * data. Example: five results keep the first three; zero results show android.R.id.empty.
     */
    private void onTransactionsLoaded(AccountMovements accountMovements) {
        // We only want max N transactions
        if (accountMovements != null && accountMovements.getTransactions() != null) {
            mAccountTransactions = new ArrayList<>();

            for (TransactionImpl transaction : accountMovements.getTransactions()) {
                // The check comes before the add, so after the third add the size is 3 and the
                // fourth pass breaks.
                if (mAccountTransactions.size() >= TRANSACTION_COUNT) {
                    break;
                }

                mAccountTransactions.add(transaction);
            }
        }

        setupAccountSummary();
        if (mAccountTransactions.size() == 0) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            setupTransactionList();

        }
        setupAccountTitle();

    }

    @Override
    protected void onWidgetExpand(boolean animate) {
        // Without a container view there is no section to animate, so nothing happens.
        if (getWidgetContainerView() == null) {
            return;
        }

        View accountTransactionSection = findViewById(R.id.transactionListSection);
        if (isExpanded()) {
            AnimationUtils.expand(accountTransactionSection);
        } else {
            AnimationUtils.collapse(accountTransactionSection);
        }
    }

    /**
     * Builds one two-row item from title and date, amount and balance, and keeps the transaction
     * as the domain model that a tap hands to the detail screen.
     */
    private ListItemModel<Transaction> getListModel(Transaction transaction) {

        StyledText title;
        String subTitle;

        // Straks-cleared transactions get a prefixed title and show their sign date; all others
        // show getDate().
        if (transaction.getDayClearing() != null && transaction.getDayClearing() == ClearingType.Straks) {
            title = new StyledText(getContext().getResources().getString(R.string.account_straksclearing_title) + ": " + transaction.getText());
            subTitle = MobilebankConfiguration.getInstance().formatDate(transaction.getSignDate());
        } else {
            title = new StyledText(transaction.getText());
            subTitle = MobilebankConfiguration.getInstance().formatDate(transaction.getDate());
        }

        Amount amount = transaction.getAmount();
        title = title.makeBold();
        StyledText amountStyledText = StyledText.getAmountInstance(getContext(), amount);
        amountStyledText = amountStyledText.makeBold();
        StyledText balanceStyledText = StyledText.getAmountInstance(getContext(), transaction.getBalance());
        balanceStyledText = balanceStyledText.makeBold();

        return new ListItemModel<>(title, amountStyledText, subTitle, balanceStyledText, transaction);
    }

    /**
     * Fills the summary row from the account list state and hides the whole row when that state
     * gives no summary. Tapping the row opens the full movement list for the account's group,
     * reading mAccount at tap time.
     */
    private void setupAccountSummary() {

        AccountListWidget.State accountListWidgetState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        View summaryContainer = findViewById(R.id.summaryContainer);

        summaryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int groupId = AccountService.getGroupById(mAccount.getId());
                Intent intent = AccountMovementActivity.getLauncherIntent(getContext(), mAccount.getId(), groupId, false);
                startActivity(intent);
            }
        });


        AccountListItem accountSummary = accountListWidgetState.getAccountAccountSummary(getContext(), mAccount, getResources().getString(R.string.transactions_balance_title),
                getResources().getString(R.string.transactions_available_title));

        if (accountSummary == null) {
            summaryContainer.setVisibility(View.GONE);
            return;
        }

        TextView txtStartTop = (TextView) findViewById(R.id.listItemStartTop);

        txtStartTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        TextView txtEndTop = (TextView) findViewById(R.id.listItemEndTop);
        txtEndTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        TextView txtStartBottom = (TextView) findViewById(R.id.listItemStartBottom);
        TextView txtEndBottom = (TextView) findViewById(R.id.listItemEndBottom);


        txtStartTop.setText(accountSummary.startTop);
        txtEndTop.setText(accountSummary.endTop);

        // A null bottom text hides its view instead of leaving it empty.
        if (accountSummary.startBottom != null) {
            txtStartBottom.setText(accountSummary.startBottom);
        } else {
            txtStartBottom.setVisibility(View.GONE);
        }

        if (accountSummary.endBottom != null) {
            txtEndBottom.setText(accountSummary.endBottom);
        } else {
            txtEndBottom.setVisibility(View.GONE);
        }

        summaryContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the title from the loaded account, not from the argument, and stores it under
     * ARGUMENT_NAME, the key getTitle reads.
     */
    private void setupAccountTitle() {
        TextView titleTextView = (TextView) getWidgetHeader().findViewById(R.id.widgetTitle);
        titleTextView.setText(mAccount.getName());
        updateAccountTransactionListWidgetArgument(ARGUMENT_NAME, mAccount.getName());
    }

    /**
     * Rebuilds the adapter on every load, with one model per kept transaction.
     */
    private void setupTransactionList() {
        mAccountTransactionsList = ((WidgetList) findViewById(R.id.accountTransactionListWidgetList));

        ListItemModel<Transaction>[] data = new ListItemModel[mAccountTransactions.size()];

        for (int i = 0; i < mAccountTransactions.size(); i++) {
            data[i] = getListModel(mAccountTransactions.get(i));
        }

        WidgetListAdapterTwoRows<ListItemModel<Transaction>> items = new WidgetListAdapterTwoRows<>(getContext(), data);
        items.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<ListItemModel<Transaction>>() {
            @Override
            public void onItemSelected(View widgetItemView, ListItemModel<Transaction> model) {

                // The detail screen is given a one-element array that holds only the tapped
                // transaction.
                Transaction[] selectedTransactions = new Transaction[]{model.domainModel};

                Intent movementDetails = MovementDetailsActivity.getLauncherIntent(getContext(), 0, false, false, selectedTransactions);
                startActivity(movementDetails);

            }
        });


        mAccountTransactionsList.setWidgetListAdapter(items);

        // Applies the current expanded or collapsed state to the section now that it has content.
        onWidgetExpand(true);
    }

    private Date getToDate() {
        // Today plus the configured number of days
        Calendar toDate = Calendar.getInstance();

        toDate.add(Calendar.DAY_OF_MONTH, mDaysToLoadBeforeToday);

        return toDate.getTime();
    }

    /**
     * Steps back over the same days, which returns to the current day and time, then one month
     * more, so the window runs from one month before now to N days after now. Example: with N = 5
     * and now on the 20th, toDate is the 25th and fromDate the 20th of the previous month.
     */
    private Date getFromDate(Date toDate) {
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTime(toDate);
        fromDate.add(Calendar.DAY_OF_MONTH, -mDaysToLoadBeforeToday);
        fromDate.add(Calendar.MONTH, -MONTH_TO_LOAD);

        return fromDate.getTime();
    }


    /**
     * Resolves the account after the account list loads. A missing id falls back to the shared
     * agreement accounts only when configuration asks for them; otherwise a no-movements message
     * replaces the content.
     */
    private void onAccountLoaded() {
        mAccount = AccountService.getAccountById(getAccountId());

        if (mAccount == null) {
            if (MobilebankConfiguration.getInstance().shouldLoadSharedAgreementAccounts()) {
                loadSharedAgreementAccount();
            } else {
                setGenericMessage(R.string.account_noAccountMovment_label);
            }
        } else {
            Menu menu = getWidgetToolbar().getMenu();
            // Payment and transfer actions are offered only for debet accounts; show-all for any
            // account that is found.
            menu.setGroupVisible(R.id.groupAccountActions, mAccount.isDebetAccount());
            menu.setGroupVisible(R.id.groupShowAll, true);

            loadAccountTransactions();
        }
    }

    private void onSharedAgreementAccountsLoaded() {
        // mAccount may still be null here if the shared accounts do not contain the id either.
        // In that case a message is shown instead of loading transactions.
        mAccount = AccountService.getAccountById(getAccountId());
        if (mAccount == null) {
            setGenericMessage(R.string.account_noAccountMovment_label);
            return;
        }

        // Only show-all is enabled here; the account-action group stays hidden as set in
        // onWidgetCreated.
        Menu menu = getWidgetToolbar().getMenu();
        menu.setGroupVisible(R.id.groupShowAll, true);

        loadAccountTransactions();
    }

    /**
     * Returns at once while another load is running; the retry click handler reruns this method.
     */
    private void loadSharedAgreementAccount() {
        if (isRunning()) {
            return;
        }

        running();

        AccountService.getSharedAgreementAccounts(new WidgetResponseListener<SharedAgreementGroups>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSharedAgreementAccount();
            }
        }) {

            // Set once success has already called the widget's done(), so a later done() on this
            // listener does not call it a second time.
            boolean doneHandled;

            @Override
            public void done() {
                if (!doneHandled) {
                    AccountTransactionListWidget.this.done();
                }
            }

            @Override
            public void success(SharedAgreementGroups accountsResponse) {
                // done() ends the running state begun by running() before
                // onSharedAgreementAccountsLoaded starts the transaction search, whose isRunning()
                // guard would otherwise return early.
                AccountTransactionListWidget.this.done();

                doneHandled = true;

                onSharedAgreementAccountsLoaded();
            }
        });
    }

    /**
     * Fetches the account list and hands over to onAccountLoaded; accountReset and
     * onTransactionUpdated also start the chain here.
     */
    private void loadAccount() {
        if (isRunning()) {
            return;
        }
        running();

        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccount();
            }
        }) {

            boolean doneHandled;

            @Override
            public void done() {
                if (!doneHandled) {
                    AccountTransactionListWidget.this.done();
                }
            }

            @Override
            public void success(AccountsResponse accountsResponse) {
                // Same order as in the shared agreement load, so that onAccountLoaded can start
                // its next load.
                AccountTransactionListWidget.this.done();

                doneHandled = true;

                onAccountLoaded();
            }
        });
    }

    private void loadAccountTransactions() {
        if (isRunning()) {
            return;
        }

        running();

        // toDate is computed once and passed to getFromDate, so both ends derive from the same
        // instant.
        Date toDate = getToDate();
        Date fromDate = getFromDate(toDate);

        Map<String, Object> extras = EntityKeyMapper.convertToTransactionSearchEntityKey(fromDate, toDate, false, false, mAccount.getEntityKey());

        AccountTransactionService.getAccountSearch(new WidgetResponseListener<AccountMovements>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccountTransactions();
            }
        }) {

            boolean doneHandled;

            @Override
            public void done() {
                if (!doneHandled) {
                    AccountTransactionListWidget.this.done();
                }
            }

            @Override
            public void success(AccountMovements accountMovements) {
                AccountTransactionListWidget.this.done();

                doneHandled = true;

                onTransactionsLoaded(accountMovements);
            }
        }, extras);
    }

    /**
     * Reads the name argument, which setupAccountTitle overwrites after each load.
     */
    @Override
    protected CharSequence getTitle() {
        return (String) getArgument(ARGUMENT_NAME);
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration) {
        // Availability depends only on the account transaction list flag in the operational
        // status.
        return operationalStatusConfiguration.isAccountTransactionList();
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(Context context) {
        // No extra widget actions; null is returned, not an empty list.
        return null;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.account_transaction_list_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        // Every click is reported as handled, including ids that match no branch.
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int itemId = item.getItemId();

                if (itemId == R.id.action_create_payment) {

                    // Payment creation gets only the account id, while transfer creation below
                    // gets the whole account.
                    Intent intent = AccountTransactionConfigurationProvider.getInstance().getAccountMovementState().getGiroLauncherIntent(getContext(), mAccount.getId());
                    startActivity(intent);

                } else if (itemId == R.id.action_create_transfer) {

                    Intent intent = AccountTransactionConfigurationProvider.getInstance().getAccountMovementState().getTransferLauncherIntent(getContext(), mAccount);
                    startActivity(intent);

                } else if (itemId == R.id.action_show_all) {

                    int groupId = AccountService.getGroupById(mAccount.getId());
                    Intent intent = AccountMovementActivity.getLauncherIntent(getContext(), mAccount.getId(), groupId, false);
                    startActivity(intent);

                } else if (itemId == R.id.action_remove_widget) {

                    removeWidget(true);
                }

                return true;

            }
        };
    }

    @Override
    public void accountReset() {
        // The reload is posted to mHandler, so it runs on the thread that created the widget,
        // whatever thread calls this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadAccount();
            }
        });
    }

    @Override
    public void onTransactionUpdated() {
        // A transaction change reloads the account list first, which then leads to a new
        // transaction search.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadAccount();
            }
        });
    }
}
