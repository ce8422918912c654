/*
 * Dashboard widget that loads the accounts through AccountService into mAccounts. It builds one
 * row per account with the configured State and sets a fresh two-row adapter on each load.
 * running() and done() bracket each load, and isRunning drops a new request while one is in
 * flight. Reset events and a saved favourites change trigger reloads; a refresh or a favourites
 * change bypasses the cache. A long press builds the list of receiving accounts, opens the
 * selector with an AccountListRecyclerAdapter and starts a drag whose drop launches the quick
 * transfer.
 */
package dk.daldelia.android.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.AccountMovementActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.dragdrop.SdcDragShadowBuilder;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;
import dk.daldelia.mobilebank.configuration.MobilebankAppConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dashboard widget listing the user's accounts in the stored order. A tap opens the account's
 * movements; the footer menu opens the favourite accounts screen, and a saved change reloads the
 * list in the new order. An account held long is dragged onto the receiving account in the selector,
 * and the drop opens the quick transfer between the two. Reloads when the accounts are reset.
 */
public class AccountListWidget extends AbstractWidget implements WidgetListRecyclerAdapterTwoRows.Callback,
        AccountListRecyclerAdapter.Callback, AccountService.OnAccountReset {

    /**
     * Builds the texts of an account row for this installation.
     */
    public interface State {
        /**
         * Called once per non-null account on each load, and again for each receiver row in the
         * quick-transfer selector.
         */
        AccountListItem getAccountListItem(Context context, AccountImpl account);

        /**
         * The summary above an account's movement list; null hides it.
         */
        AccountListItem getAccountAccountSummary(Context context, AccountImpl account, String balanceTitle, String availableTitle);
    }

    /**
     * Name and number on the left, the amounts chosen by the AmountPreferences on the right.
     */
    public static class DefaultState implements State {
        @Override
        public AccountListItem getAccountListItem(Context context, AccountImpl account) {
            // The AccountConfigurationProvider must be set before the widget loads, since
            // getInstance is used without a null check.
            final AmountPreferences amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
            return new AccountListItem(account.getOwnName(), amountPreferences.getPrimaryAmountText(account),
                    account.getFormattedId(), amountPreferences.getSecondaryAmountText(account), account);
        }

        @Override
        public AccountListItem getAccountAccountSummary(Context context, AccountImpl account, String balanceTitle, String availableTitle) {
            final AmountPreferences amountPreferences = AccountConfigurationProvider.getInstance().getAmountPreferences();
            // When the available amount is hidden, both bottom texts are null, so the summary
            // shows only the balance title and the primary amount.
            return new AccountListItem(balanceTitle, amountPreferences.getPrimaryAmountText(account),
                    account.isShowAvailableAmount() ? availableTitle : null,
                    account.isShowAvailableAmount() ? amountPreferences.getSecondaryAmountText(account) : null, account);
        }
    }

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * Null until the first successful load; rows that can be long-pressed exist only after it is
     * set.
     */
    private AccountsResponse mAccounts;

    public AccountListWidget(final String id, final boolean expanded, final Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    protected View onCreateView(final ViewGroup parent, final Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.account_list_widget, parent, false);
    }

    @Override
    public void onWidgetCreated(final Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        // The views exist only after super.onWidgetCreated, so they are looked up here and not in
        // onCreateView.
        mRecyclerView = (RecyclerView) findViewById(R.id.accountListWidgetRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mEmptyView = findViewById(android.R.id.empty);
        // The first load may use cached accounts.
        loadAccounts(false);
        // Paired with the unregister call in onDestroy, so the service stops calling a destroyed
        // widget.
        AccountService.registerOnAccountResetListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountService.unregisterOnAccountResetListener(this);
    }

    @Override
    public void onRefresh() {
        // A refresh asks the service to clear its cache before loading.
        loadAccounts(true);
    }

    @Override
    public void accountReset() {
        if (isLoggedIn()) {
            // The load is posted to mHandler, so it runs later on the handler's thread and not
            // inside the reset callback; when logged out nothing is loaded.
            mHandler.post(() -> loadAccounts(false));
        }
    }

    private void loadAccounts(final boolean clearCache) {
        // A request made while a load runs is dropped, not queued; for example, a reset that
        // arrives during a refresh loads nothing more.
        if (isRunning()) {
            return;
        }
        running();
        // The retry action given to the listener repeats the load with the same clearCache value.
        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(this, v -> loadAccounts(clearCache)) {
            @Override
            public void success(final AccountsResponse result) {
                mAccounts = result;
                onAccountsLoaded();
            }

            @Override
            public void done() {
                super.done();
                // The widget's own done pairs with running() above; it ends the load, so the next
                // loadAccounts call can start one.
                AccountListWidget.this.done();
            }
        }, clearCache);
    }

    private void onAccountsLoaded() {
        final State state = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        final List<AccountListItem> items = new ArrayList<>();
        // A null response gives an empty list and shows the empty view; null entries inside the
        // response are skipped.
        if (mAccounts != null) {
            for (final AccountImpl account : mAccounts) {
                if (account != null) {
                    items.add(state.getAccountListItem(getContext(), account));
                }
            }
        }
        mEmptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Each load sets a new adapter, which replaces all rows at once.
        mRecyclerView.setAdapter(new WidgetListRecyclerAdapterTwoRows<AccountListItem>(items, this) {
            @Override
            public void onBindViewHolder(final WidgetViewHolder holder, final int position) {
                super.onBindViewHolder(holder, position);
                // Rows of this adapter carry the accounts of the last load, and a long press on
                // one starts the quick transfer from it.
                holder.itemView.setOnLongClickListener(v -> startQuickTransfer(v, getItem(position).domainModel));
            }
        });
    }

    /**
     * Opens the selector with the accounts that can receive, then drags the held account; dropping it
     * on one opens the quick transfer from the held account to it.
     */
    private boolean startQuickTransfer(final View view, final AccountImpl account) {
        final State state = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        final List<AccountListItem> receivers = new ArrayList<>();
        // The held account is left out by id; for example, with creditable accounts A, B and C and
        // B held, the selector shows A and C.
        for (final AccountImpl receiver : mAccounts.getAllCreditableAccounts()) {
            if (!receiver.getId().equals(account.getId())) {
                receivers.add(state.getAccountListItem(getContext(), receiver));
            }
        }
        // The drop handler ignores any item that is not an AccountListItem.
        openSelector(new AccountListRecyclerAdapter(receivers, this), item -> {
            if (item instanceof AccountListItem) {
                startActivity(MobilebankAppConfiguration.getInstance().getQuickTransferIntent(getContext(), account,
                        ((AccountListItem) item).domainModel));
            }
        }, R.string.selectAccount_title);
        //noinspection deprecation: startDragAndDrop needs API 24
        view.startDrag(null, SdcDragShadowBuilder.getInstance(view), null, 0);
        // Returning true consumes the long press, so no tap follows it.
        return true;
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onAccountSelected(final AccountImpl account, final int position) {
    }

    @Override
    public <T extends ListItemModel<?>> void onItemSelected(final T item, final int position) {
        // The item is a row built in onAccountsLoaded, so its domain model is the account of that
        // row.
        final Account account = (Account) item.domainModel;
        startActivity(AccountMovementActivity.getLauncherIntent(getContext(), account.getId(), AccountService.getGroupById(account.getId()), false));
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.account_list_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // The menu item does nothing until the accounts are loaded, since the favourites
                // screen is given their list.
                if (menuItem.getItemId() == R.id.action_favorite_accounts && mAccounts != null) {
                    startActivityForResult(FavoriteAccountsActivity.REQUEST_CODE_FAVORITE_ACCOUNTS,
                            FavoriteAccountsActivity.getLauncherIntent(getContext(), mAccounts.getAccounts()));
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (requestCode == FavoriteAccountsActivity.REQUEST_CODE_FAVORITE_ACCOUNTS && resultCode == Activity.RESULT_OK) {
            // The reload bypasses the cache, so the order saved on the favourites screen is shown.
            loadAccounts(true);
        }
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.accounts_title);
    }

    @Override
    public boolean isServiceAvailable(final ServiceConfiguration serviceConfiguration) {
        // The widget is offered only when the configuration enables accounts.
        return serviceConfiguration.isAccounts();
    }

    @Override
    public boolean isWidgetAvailable(final WidgetServiceConfigurationModel operationalStatusConfiguration) {
        return true;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        final ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                // Unlike the footer menu, this action can start the favourites screen with a null
                // list when no accounts are loaded yet.
                return FavoriteAccountsActivity.getLauncherIntent(context, mAccounts == null ? null : mAccounts.getAccounts());
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(R.string.accounts_favorite_title);
            }

            @Override
            public int getOverviewCount(final Overview overview) {
                return -1;
            }
        });
        return actions;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }
}
