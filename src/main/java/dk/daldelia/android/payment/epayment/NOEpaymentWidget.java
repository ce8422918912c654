/*
 * Shows the user's e-payments as a dashboard widget list, with an empty state when there are none.
 * On creation it either restores the payment and debit-account arrays from saved state or fetches
 * the payments. Once payments exist it makes sure debit accounts are loaded before building the
 * list. Long-pressing a payable row opens an account picker and starts a drag, and dropping on an
 * account launches a quick payment. Delete, pay and outbox notifications from EPaymentService
 * trigger a fresh fetch, and isRunning/running/done keep the two network loads from overlapping.
 */
package dk.daldelia.android.payment.epayment;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.AccountConfigurationProvider;
import dk.daldelia.android.account.AccountListItem;
import dk.daldelia.android.account.AccountListRecyclerAdapter;
import dk.daldelia.android.account.AccountListWidget;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EFakturaModel;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener;
import dk.daldelia.android.ui.dragdrop.SdcDragShadowBuilder;
import dk.daldelia.android.widget.AbstractWidget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered with EPaymentService for change events between onWidgetCreated and onDestroy; the
 * account adapter callback is implemented but does nothing, since selection arrives through the
 * drop listener.
 */
public class NOEpaymentWidget
        extends AbstractWidget
        implements OnEPaymentChanged, AccountListRecyclerAdapter.Callback {

    /**
     * Created with the constructing thread's Looper; reloadEpayments posts onto it.
     */
    private Handler mHandler = new Handler();
    /**
     * Row limit in the compact widget state, e.g. 5 payments show 3 rows there and all 5 in other
     * layout states.
     */
    private static final int COUNT_WIDGET_LIST = 3;

    /**
     * Null until the first fetch succeeds; an empty array is treated the same as null by
     * onEpaymentsLoaded.
     */
    private EFakturaModel[] mEFakturaModels;
    /**
     * Null until accounts are fetched; openAccountPicker iterates it, and a non-null value lets
     * onEpaymentsLoaded skip another fetch.
     */
    private AccountImpl[] mDebetAccounts;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private MenuItem mMenuItemFullscreen;
    /**
     * Keys carry the class name so they do not clash with other entries written into the same
     * bundle.
     */
    private static final String DATA_EPAYMENT = NOEpaymentWidget.class.getName() + ".DATA_EPAYMENT";
    private static final String DATA_ACCOUNTS = NOEpaymentWidget.class.getName() + ".DATA_ACCOUNTS";

    public NOEpaymentWidget(String id, boolean expanded, Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.epayment_widget_list_no, container, false);

        return view;
    }


    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        // These views are looked up once here, so every later method touching the list, empty view
        // or full-screen item relies on onWidgetCreated having run.
        mRecyclerView = (RecyclerView) findViewById(R.id.epaymentListWidgetRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_full_screen);
        mEmptyView = findViewById(R.id.empty);
        // Restoring from the bundle avoids a network round trip; getArray turns the stored
        // Serializable back into typed arrays, which may be null if nothing had loaded yet.
        if (savedInstanceState != null) {
            mEFakturaModels = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_EPAYMENT), EFakturaModel.class);
            mDebetAccounts = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_ACCOUNTS), AccountImpl.class);
            onEpaymentsLoaded();
        } else {
            loadEpayments();
        }
        // Paired with the unregister in onDestroy.
        EPaymentService.registerOnEPaymentChanged(this);
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // The arrays are stored as they are, including null, and restored by onWidgetCreated.
        outState.putSerializable(DATA_EPAYMENT, mEFakturaModels);
        outState.putSerializable(DATA_ACCOUNTS, mDebetAccounts);
    }

    @Override
    protected void onOverViewLoaded(Overview overView) {
        super.onOverViewLoaded(overView);
        // The badge shows the overview's e-card count, the same figure getWidgetActions reports.
        onCounterBatchChanged(overView.geteCardCount());
    }

    @Override
    protected void onFullScreenLayout() {
        // Rebuilding the adapter on each layout switch makes the row count follow the new state.
        onAccountsLoaded();
    }

    @Override
    protected void onWidgetLayout() {
        onAccountsLoaded();
    }

    protected boolean isSecure() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EPaymentService.unregisterOnEPaymentChanged(this);
    }

    /**
     * Null or empty payments hide the list, show the empty view and disable full screen; otherwise
     * the list is populated only after debit accounts are available, fetching them first if
     * needed.
     */
    private void onEpaymentsLoaded() {
        if (mEFakturaModels == null || mEFakturaModels.length < 1) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mMenuItemFullscreen.setEnabled(false);
            hideToolBar();
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            showToolBar();
            if (mDebetAccounts == null) {
                loadAccounts();
            } else {
                onAccountsLoaded();
            }
        }
    }

    private void onAccountsLoaded() {
        onAgreementAccountsLoaded();
    }

    /**
     * Turns every debit account into a picker row; only a drop of an AccountListItem launches
     * QuickEpaymentActivity with that account and the dragged payment, other dropped objects are
     * ignored.
     */
    private void openAccountPicker(EpaymentListModel source) {

        final AccountListWidget.State accountListWidgetState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        List<AccountListItem> items = new ArrayList<>();

        for (AccountImpl account : mDebetAccounts) {
            items.add(accountListWidgetState.getAccountListItem(getContext(), account));
        }
        final AccountListRecyclerAdapter accountListRecyclerAdapter = new AccountListRecyclerAdapter(items, this);

        openSelector(accountListRecyclerAdapter, new DropzoneDropListener() {
            @Override
            public void onDrop(Object item) {
                if (item instanceof AccountListItem) {
                    AccountImpl accountImpl = ((AccountListItem) item).domainModel;
                    Intent intent = QuickEpaymentActivity.getLauncherIntent(getContext(), accountImpl, source.domainModel);
                    startActivity(intent);
                }
            }
        }, R.string.selectAccount_title);
    }

    private void loadAccounts() {
        // If another load is in progress the call returns without queuing anything.
        if (isRunning())
            return;
        running();
        // The click listener passed to WidgetResponseListener re-runs this load as the retry
        // action.
        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccounts();
            }
        }) {
            // success calls the widget's done() itself, so if the listener's done() also runs
            // afterwards this flag stops done() from being called a second time.
            private boolean doneHandled = false;

            @Override
            public void success(AccountsResponse result) {
                // Only the debit accounts from the response are kept; the running state is cleared
                // before the list is rebuilt.
                mDebetAccounts = result.getDebetAccounts();
                NOEpaymentWidget.this.done();
                doneHandled = true;
                onAccountsLoaded();
            }

            @Override
            public void done() {
                if (!doneHandled)
                    NOEpaymentWidget.this.done();
            }
        });
    }

    /**
     * Builds and installs a new adapter, replacing any previous one. It re-enables full screen,
     * which loadEpayments disabled, and caps rows at COUNT_WIDGET_LIST only in
     * LAYOUT_STATE_WIDGET, e.g. 2 payments give 2 rows and 7 give 3.
     */
    private void onAgreementAccountsLoaded() {
        mMenuItemFullscreen.setEnabled(true);
        List<EpaymentListModel> payments = new ArrayList<>();
        // Layout state 2 shows only the first COUNT_WIDGET_LIST payments
        if (getLayoutState() != LAYOUT_STATE_WIDGET) {
            for (int i = 0; i < mEFakturaModels.length; i++) {
                payments.add(EpaymentListModel.newInstance(mEFakturaModels[i]));
            }
        } else {
            for (int i = 0; i < COUNT_WIDGET_LIST && i < mEFakturaModels.length; i++) {
                payments.add(EpaymentListModel.newInstance(mEFakturaModels[i]));
            }
        }
        mRecyclerView.setAdapter(new EPaymentRecyclerAdapter(payments.toArray(new EpaymentListModel[payments.size()])));
    }

    private void reloadEpayments() {
        // Posting defers the fetch to a later turn of the handler's looper instead of running it
        // inside the change callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadEpayments();
            }
        });
    }

    private void loadEpayments() {
        // Same guard as loadAccounts: a call during a running load is dropped, not deferred.
        if (isRunning())
            return;
        running();
        // Full screen stays disabled until a non-empty list is built; after an empty result it
        // remains disabled.
        mMenuItemFullscreen.setEnabled(false);
        EPaymentService.getEFakturaList(new WidgetResponseListener<EFakturaModel[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEpayments();
            }
        }) {
            // Tracks success so done() is not called twice, as in loadAccounts.
            private boolean success = false;

            @Override
            public void success(EFakturaModel[] result) {
                // Replaces the whole payment array, after which onEpaymentsLoaded decides between
                // the empty view and the list.
                mEFakturaModels = result;
                success = true;
                NOEpaymentWidget.this.done();
                onEpaymentsLoaded();
            }

            @Override
            public void done() {
                if (!success)
                    NOEpaymentWidget.this.done();
            }
        });
    }

    private void onEPaymentSelected(EpaymentListModel item) {
        // The details screen receives the payment's e-card number and a one-element array holding
        // just this payment.
        Intent intent = NOEPaymentDetailsActivity.getLauncherIntent(getContext(), item.domainModel.getEcardNumber(), new EPaymentViewModel[]{item.domainModel});
        startActivity(intent);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    @Override
    public void onRetry() {
    }

    private int getTitleResourceId() {
        return R.string.epayment_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // The widget is offered only when the service configuration enables e-payment.
        return serviceConfiguration.isEpayment();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration) {
        // Availability also depends on the operational status flag for e-payments.
        return operationalStatusConfiguration.isEPayments();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.epayment_widget_menu_no;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        // Toggles between full-screen and widget layout and relabels the item with the action that
        // switches back; returning false leaves the click unconsumed.
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.action_full_screen) {
                    if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                        fullScreen();
                        item.setTitle(R.string.app_showWidget_action);
                    } else {
                        widgetScreen();
                        item.setTitle(R.string.app_showAll_action);
                    }
                }
                return false;
            }
        };
    }

    @Override
    public void onEPaymentDeleted() {
        reloadEpayments();
    }

    @Override
    public void onEPaymentPayed() {
        reloadEpayments();
    }

    @Override
    public void onEPaymentOutboxed() {
        reloadEpayments();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context ctx) {
        // One action, whose count comes from the overview's e-card count, whose label is the
        // widget title and which opens EPaymentActivity.
        ArrayList<WidgetAction> actions = new ArrayList<>();
        actions.add(new WidgetAction() {

            @Override
            public int getOverviewCount(Overview overviewModel) {
                return overviewModel.geteCardCount();
            }

            @Override
            public Intent getAction() {
                return EPaymentActivity.getLauncherIntent(ctx);
            }

            @Override
            public CharSequence getlabel() {
                return ctx.getResources().getString(getTitleResourceId());
            }
        });
        return actions;
    }

    public boolean isOverviewChangedListener() {
        return true;
    }

    /**
     * Holds the three text views bound per row; the top-start slot of the list model has no view
     * here.
     */
    private static class EpaymentViewHolder extends RecyclerView.ViewHolder {
        private final TextView endTop;
        private final TextView startBottom;
        private final TextView endBottom;

        public EpaymentViewHolder(View itemView) {
            super(itemView);
            endTop = (TextView) itemView.findViewById(R.id.listItemEndTop);
            startBottom = (TextView) itemView.findViewById(R.id.listItemStartBottom);
            endBottom = (TextView) itemView.findViewById(R.id.listItemEndBottom);
        }
    }

    /**
     * Fixed-size adapter over the models built in onAgreementAccountsLoaded; a new instance
     * replaces it on each rebuild.
     */
    private class EPaymentRecyclerAdapter extends RecyclerView.Adapter<EpaymentViewHolder> {

        private final EpaymentListModel[] items;

        private EPaymentRecyclerAdapter(EpaymentListModel[] items) {
            this.items = items;
        }

        @Override
        public EpaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EpaymentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.epayment_widget_listitem_no, parent, false));
        }

        @Override
        public void onBindViewHolder(final EpaymentViewHolder holder, int position) {
            // Captured by the click listeners, so each row's handlers act on the payment bound at
            // this position.
            final EpaymentListModel item = items[position];
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEPaymentSelected(item);
                }
            });
            // AftaleGiro payments cannot be paid from here: long press only shows a toast and
            // never opens the picker or starts a drag.
            if (item.domainModel.isAftaleGiro()) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DefaultToast.makeText(getContext(), R.string.epayment_notPayable_label, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            } else {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The picker is opened before the drag starts so its drop targets can
                        // receive this drag.
                        openAccountPicker(item);

                        // Resetting the state to enabled only clears the pressed look before the
                        // drag shadow is drawn from the view.
                        Drawable background = v.getBackground();
                        if (background != null)
                            background.setState(new int[]{android.R.attr.state_enabled});
                        Intent intent = new Intent();

                        // The payment travels in the clip data as a Serializable extra under
                        // "data".
                        intent.putExtra("data", item.domainModel);
                        // Label and MIME type are literal strings; the payload is the Intent in
                        // the clip item.
                        ClipDescription description = new ClipDescription("label", new String[]{"mimetype"});
                        ClipData.Item item1 = new ClipData.Item(intent);
                        ClipData dragData = new ClipData(description, item1);
                        SdcDragShadowBuilder myShadow = SdcDragShadowBuilder.getInstance(v);

                        // startDragAndDrop exists from API 24 (N); older versions use the
                        // deprecated startDrag, both with no local state and no flags.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            v.startDragAndDrop(dragData,
                                    myShadow,
                                    null,
                                    0);
                        } else {
                            //noinspection deprecation
                            v.startDrag(dragData,
                                    myShadow,
                                    null,
                                    0);
                        }
                        // Returning true consumes the long press so no normal click follows.
                        return true;
                    }
                });
            }
            holder.endTop.setText(item.endTop);
            holder.startBottom.setText(item.startBottom);
            holder.endBottom.setText(item.endBottom);


        }

        @Override
        public int getItemCount() {
            // A null array yields zero rows instead of an exception.
            return items == null ? 0 : items.length;
        }
    }

    /**
     * Maps an EFakturaModel to the four list slots and keeps the model as domainModel, which
     * details, drag and quick payment all use.
     */
    public static class EpaymentListModel extends ListItemModel<EFakturaModel> implements Serializable {

        public EpaymentListModel(CharSequence topStart, CharSequence topEnd, CharSequence bottomStart, CharSequence bottomEnd, EFakturaModel domainModel) {
            super(topStart, topEnd, bottomStart, bottomEnd, domainModel);
        }

        public static EpaymentListModel newInstance(EFakturaModel eFakturaModel) {
            // Top start is left empty; amount and label are bold, and the payment date is
            // formatted through the bank configuration.
            final BankConfiguration configuration = MobilebankConfiguration.getInstance();
            return new EpaymentListModel(""
                    , new StyledText(configuration.formatAmount(eFakturaModel.getAmount(), false)).makeBold()
                    , new StyledText(eFakturaModel.getLabel()).makeBold()
                    , new StyledText(configuration.formatDate(eFakturaModel.getPaymentDate()))
                    , eFakturaModel
            );
        }

    }

    /**
     * Left empty because the picker's choice is handled by the DropzoneDropListener in
     * openAccountPicker.
     */
    @Override
    public void onAccountSelected(AccountImpl accountImpl, int group) {

    }

}
