/*
 * Shows one button that, once the owned accounts are fetched, opens a selector listing them;
 * picking one adds an account transaction list widget for that account and closes the selector.
 * onWidgetCreated hides the button and loads the accounts through AccountService unless they are
 * already held. It also registers for account resets, and onDestroy removes that registration.
 * When the shared-agreement flag is on, the selector first shows the owned accounts and a loader
 * row, then a second request appends grouped agreement accounts or an error row that offers a
 * retry. A WIDGET_ADDED argument records that a transaction widget was added; until then the
 * button gets extra margins and a visible label.
 */
package dk.daldelia.android.accounttransaction;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AccountListItem;
import dk.daldelia.android.account.AccountListRecyclerAdapter;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.model.SharedAgreementAccount;
import dk.daldelia.android.account.model.SharedAgreementGroup;
import dk.daldelia.android.account.model.SharedAgreementGroups;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Widget that shows a list of available owned accounts. Upon selection it will add the selected account as a movement list widget.
 */
public class CreateTransactionListWidget extends AbstractWidget implements AccountListRecyclerAdapter.Callback, AccountService.OnAccountReset
{
    /**
     * Argument key whose presence alone marks that a transaction widget has been added; this class
     * only checks it for null.
     */
    private static final String WIDGET_ADDED = "WIDGET_ADDED";
    /**
     * Bundle key for the saved accounts response, prefixed with the class name to keep it apart
     * from other classes' keys.
     */
    private static final String DATA_ACCOUNTS = CreateTransactionListWidget.class.getName() + ".DATA_ACCOUNTS";

    /**
     * Owned accounts from the last successful fetch; null until then, which makes onWidgetCreated
     * start a fetch.
     */
    private AccountsResponse mAccounts;
    /**
     * Builds the per-account selector rows; taken from AccountConfigurationProvider on creation.
     */
    private AccountListWidget.State mState;
    private View mButtonChooseAccount;
    /**
     * Adapter of the currently open selector; the agreement-account callbacks write into it, so it
     * must exist before loadSharedAgreemntAccounts runs.
     */
    private AccountListRecyclerAdapter mListItemTwoRowsRecyclerAdapter;
    private SharedAgreementGroups mSharedAgreementGroups;

    public CreateTransactionListWidget(final String id, final boolean expanded, final Map<String, Object> arguments)
    {
        super(id, expanded, arguments);
    }

    @Override
    protected View onCreateView(final ViewGroup parent, final Bundle savedInstanceState)
    {
        return LayoutInflater.from(getContext()).inflate(R.layout.account_transaction_create_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(final Bundle savedInstanceState)
    {
        super.onWidgetCreated(savedInstanceState);

        mState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();

        mButtonChooseAccount = findViewById(R.id.buttonChooseAccount);
        // Hidden until accounts are available, because openAccountPicker iterates mAccounts;
        // INVISIBLE keeps the button's layout space.
        mButtonChooseAccount.setVisibility(View.INVISIBLE);
        mButtonChooseAccount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                openAccountPicker();
            }
        });

        if (!isAddTransactionWidgetUsed())
        {
            styleAddTransactionButtonFirstTimeUse();
        }

        // Accounts already held are reused and the button is shown at once, without a new request.
        if (mAccounts == null)
        {
            loadAccounts();
        }
        else
        {
            onAccountsLoaded();
        }

        // A reset calls accountReset, which reloads the accounts.
        AccountService.registerOnAccountResetListener(this);
    }

    /**
     * Adds createWidgetButtonVerticalPadding as top and bottom margin on the choose-account layout
     * and shows its label; the layout params are cast to MarginLayoutParams, so the parent must
     * supply params that support margins.
     */
    private void styleAddTransactionButtonFirstTimeUse()
    {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.layoutChooseAccount);
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        final int verticalPadding = (int) getContext().getResources().getDimension(R.dimen.createWidgetButtonVerticalPadding);
        params.setMargins(0, verticalPadding, 0, verticalPadding);
        layout.setLayoutParams(params);

        final View label = findViewById(R.id.labelChooseAccount);
        label.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveWidgetInstanceState(final Bundle outState)
    {
        super.onSaveWidgetInstanceState(outState);

        outState.putSerializable(DATA_ACCOUNTS, mAccounts);
    }

    @Override
    public void onDestroy()
    {
        AccountService.unregisterOnAccountResetListener(this);
    }

    private void onAccountsLoaded()
    {
        // Upon successfully fetching the accounts, make the button visible.
        mButtonChooseAccount.setVisibility(View.VISIBLE);
    }

    /**
     * Needs mAccounts to be loaded. With two owned accounts and the shared-agreement flag on, the
     * list holds two account rows followed by one loader row.
     */
    private void openAccountPicker()
    {
        final List<AccountListItem> items = new ArrayList<>();
        for (final AccountImpl account : mAccounts)
        {
            final AccountListItem item = mState.getAccountListItem(getContext(), account);
            items.add(item);
        }

        if (AccountTransactionConfigurationProvider.getInstance().isSharedAgreementsAccount())
        {
            final AccountListItem loader = AccountListItem.getLoaderType();
            items.add(loader);
        }

        mListItemTwoRowsRecyclerAdapter = new AccountListRecyclerAdapter(items, this);
        // The adapter is stored before the agreement request starts, because that request's
        // callbacks add rows or an error to this same adapter.
        openSelector(mListItemTwoRowsRecyclerAdapter, null, R.string.selectAccount_title);

        if (AccountTransactionConfigurationProvider.getInstance().isSharedAgreementsAccount())
        {
            loadSharedAgreemntAccounts();
        }
    }

    /**
     * The running guard stops a retry click or an account reset from starting a second request
     * while one is in flight; the listener's done callback calls the widget's done().
     */
    private void loadAccounts()
    {
        if (isRunning())
        {
            // Do not allow multiple simultaneous requests
            return;
        }

        running();
        // The click listener given to WidgetResponseListener calls loadAccounts again, so the
        // request can be retried from the widget.
        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                loadAccounts();
            }
        })
        {
            @Override
            public void success(final AccountsResponse result)
            {
                mAccounts = result;
                onAccountsLoaded();
            }

            @Override
            public void done()
            {
                super.done();

                CreateTransactionListWidget.this.done();
            }
        });
    }

    /**
     * Flattens the groups into one list, each group giving a divider row with its label and then
     * one row per account: two groups of three accounts give eight rows, appended to the open
     * adapter.
     */
    private void onAgreementAccountsLoaded()
    {
        final List<AccountListItem> items = new ArrayList<>();

        for (final SharedAgreementGroup agreement : mSharedAgreementGroups.getSharedAgreementGroupList())
        {
            final AccountListItem title = AccountListItem.getDividerType(agreement.getLabel());
            items.add(title);

            for (final SharedAgreementAccount account : agreement.getAccountModelList())
            {
                final AccountListItem item = mState.getAccountListItem(getContext(), account);
                items.add(item);
            }
        }

        mListItemTwoRowsRecyclerAdapter.addAgreementAccount(items);
    }

    /**
     * Shares the running guard with loadAccounts, so it returns without a request while accounts
     * are still loading.
     */
    private void loadSharedAgreemntAccounts()
    {
        if (isRunning())
        {
            // Do not allow multiple simultaneous requests
            return;
        }

        running(false);
        // Puts the adapter into its loading state before the request is sent.
        mListItemTwoRowsRecyclerAdapter.loadAgreementAccounts();

        AccountService.getSharedAgreementAccounts(new AbstractResponseListener<SharedAgreementGroups>(this)
        {
            @Override
            public void success(final SharedAgreementGroups result)
            {
                mSharedAgreementGroups = result;
                onAgreementAccountsLoaded();
            }

            @Override
            public void error(final NetworkError networkError, final SharedAgreementGroups failedData)
            {
                // The base error handling runs first, then the adapter gets an error entry from
                // which onRetry restarts this request.
                super.error(networkError, failedData);

                mListItemTwoRowsRecyclerAdapter.addAgreementAccountError();
            }

            @Override
            public void done()
            {
                super.done();

                CreateTransactionListWidget.this.done();
            }
        });
    }

    private void createNewAccountTransactionWidget(final AccountImpl account)
    {
        // Adds the widget, records WIDGET_ADDED so the first-use styling is skipped from then on,
        // then closes the selector.
        addAccountTransactionListWidget(AccountTransactionListWidget.createWidgetArguments(account));
        transactionWidgetAdded();
        closeSelector();
    }

    @Override
    public void onRetry()
    {
        // A retry reloads only the agreement accounts; the owned accounts stay as loaded.
        loadSharedAgreemntAccounts();
    }

    @Override
    public void onAccountSelected(AccountImpl account, int item)
    {
        createNewAccountTransactionWidget(account);
    }

    @Override
    protected boolean isSecure()
    {
        return false;
    }

    @Override
    protected CharSequence getTitle()
    {
        return null;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(Context context)
    {
        return null;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration operationalStatusServiceConfiguration)
    {
        return true;
    }

    @Override
    protected boolean hasHeaderView()
    {
        return false;
    }

    @Override
    protected int getWidgetFooterMenuResourceId()
    {
        return 0;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener()
    {
        return null;
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel operationalStatusConfiguration)
    {
        // Availability follows the create-transaction-list flag of the operational status
        // configuration.
        return operationalStatusConfiguration.isCreateTransactionList();
    }

    /**
     * Ignored when logged out; otherwise the reload is posted to mHandler, so loadAccounts runs on
     * that handler's thread rather than on the caller's.
     */
    @Override
    public void accountReset()
    {
        if (!isLoggedIn())
        {
            //not logged in
            return;
        }

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadAccounts();
            }
        });
    }

    /**
     * Any non-null WIDGET_ADDED argument counts as used.
     */
    private boolean isAddTransactionWidgetUsed()
    {
        return getArgument(WIDGET_ADDED) != null;
    }

    private void transactionWidgetAdded()
    {
        // We store the fact, that the transaction list widget has been added.
        addArgument(WIDGET_ADDED, new Boolean(true));
    }
}
