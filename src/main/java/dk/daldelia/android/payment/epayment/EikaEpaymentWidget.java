/*
 * Shows the user's e-invoices (EFakturaModel) as a list inside a widget, with the debit accounts
 * they can be paid from. On first creation both arrays are fetched through EPaymentService and
 * AccountService. After a restore they come back from the saved Bundle. Either path ends in
 * onAgreementAccountsLoaded, which builds a fresh adapter. Fetches share the widget's
 * running()/done() flag, so each one returns early while another is in progress. Tapping a row
 * opens its details. Long-pressing a payable row opens an account picker and starts a drag, and
 * dropping an account there launches a quick payment. Change notifications from EPaymentService
 * re-run the invoice fetch through a Handler.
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

public class EikaEpaymentWidget extends AbstractWidget implements OnEPaymentChanged, AccountListRecyclerAdapter.Callback {

    /**
     * Bundle keys are prefixed with the class name so they stay distinct from other keys stored in
     * the same saved-state Bundle.
     */
    private static final String DATA_EPAYMENT = EikaEpaymentWidget.class.getName()+".DATA_EPAYMENT";
    private static final String DATA_ACCOUNTS = EikaEpaymentWidget.class.getName()+".DATA_ACCOUNTS";
    /**
     * Row cap in widget layout: with 5 invoices, 3 rows are shown; with 2, both are shown.
     * Full-screen layout shows every invoice.
     */
    private static final int COUNT_WIDGET_LIST = 3;
    private RecyclerView mRecyclerView;
    private EFakturaModel[] mEFakturaModels;
    /**
     * Null until the accounts fetch succeeds or a restore supplies them; onEpaymentsLoaded uses
     * null to decide whether to fetch.
     */
    private AccountImpl[] mDebetAccounts;
    /**
     * Created without a Looper argument, so posts run on the thread that constructed the widget.
     */
    private Handler mHandler = new Handler();
    private MenuItem mMenuItemFullscreen;
    private View mEmptyView;

    public EikaEpaymentWidget(String id, boolean fullscreenElement, Map<String, Object> arguments) {
        super(id, fullscreenElement, arguments);
    }

    @Override
    protected View onCreateView(ViewGroup aContainer, Bundle aSavedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.epayment_widget_list_no, aContainer, false);
    }
    
    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        mRecyclerView = (RecyclerView) findViewById(R.id.epaymentListWidgetRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), RecyclerView.VERTICAL));

        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_full_screen);

        mEmptyView = findViewById(R.id.empty);

        // The restore path makes no network call. getArray turns the stored Serializable back into
        // a typed array, and a null invoice array leads onEpaymentsLoaded to show the empty view.
        if (savedInstanceState != null) {
            mEFakturaModels = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_EPAYMENT), EFakturaModel.class);
            mDebetAccounts = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_ACCOUNTS), AccountImpl.class);
            onEpaymentsLoaded();
        } else {
            loadEpayments();
        }

        // Paired with the unregister in onDestroy. The three OnEPaymentChanged callbacks each
        // trigger a reload.
        EPaymentService.registerOnEPaymentChanged(this);

        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle bundle) {
        super.onSaveWidgetInstanceState(bundle);
        bundle.putSerializable(DATA_EPAYMENT, mEFakturaModels);
        bundle.putSerializable(DATA_ACCOUNTS, mDebetAccounts);
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);
        // The counter uses the same eCardCount value that the widget action below reports.
        onCounterBatchChanged(overview.geteCardCount());
    }

    /**
     * Caches the three text views that are filled on every bind; the row model's startTop text is
     * never displayed.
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
     * Both layout switches rebuild the adapter so the row count follows the new state. The rebuild
     * reads mEFakturaModels.length.
     */
    @Override
    protected void onFullScreenLayout() {
        onAccountsLoaded();
    }

    @Override
    protected void onWidgetLayout() {
        onAccountsLoaded();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EPaymentService.unregisterOnEPaymentChanged(this);
    }

    private void onEpaymentsLoaded() {
        // Null and zero-length lists are treated alike: the list is hidden, the empty view is
        // shown, the full-screen toggle is disabled and the toolbar is hidden.
        if (mEFakturaModels == null || mEFakturaModels.length < 1) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            mMenuItemFullscreen.setEnabled(false);
            hideToolBar();
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            showToolBar();
            // Accounts are fetched at most once while the field stays set. Later invoice reloads
            // reuse the cached array.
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
     * Wraps each cached debit account as an AccountListItem using the shared account list state.
     * The selector's drop listener then combines the dropped account with this invoice into a
     * QuickEpaymentEikaActivity intent.
     */
    private void openAccountPicker(final EpaymentListModel pSource) {
        final AccountListWidget.State accountListWidgetState = AccountConfigurationProvider.getInstance().getAccountListWidgetState();
        List<AccountListItem> items = new ArrayList<>();

        for (AccountImpl ac : mDebetAccounts) {
            items.add(accountListWidgetState.getAccountListItem(getContext(), ac));
        }

        openSelector(new AccountListRecyclerAdapter(items, this), new DropzoneDropListener() {
            @Override
            public void onDrop(Object value) {

                // Drops of any other value type are ignored.
                if (value instanceof AccountListItem) {

                    AccountImpl account = ((AccountListItem)value).domainModel;
                    Intent intent = QuickEpaymentEikaActivity.getLauncherIntent(getContext(), account, pSource.domainModel);
                    startActivity(intent);
                }
            }
        }, R.string.selectAccount_title);
    }

    private void loadAccounts() {
        // Shares the running flag with loadEpayments. A call made while any fetch is active is
        // dropped, not queued.
        if (isRunning()) {
            return;
        }

        running();

        // The click listener passed here re-runs this same fetch when the user retries.
        AccountService.getAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccounts();
            }
        }) {
            // If the listener's done() is invoked after success, this flag stops the widget's
            // done() from being called a second time.
            private boolean doneHandled = false;
            @Override
            public void success(AccountsResponse result) {
                mDebetAccounts = result.getDebetAccounts();
                // The running flag is cleared before the list is built, so the widget is no longer
                // marked busy once rows appear.
                EikaEpaymentWidget.this.done();
                doneHandled = true;
                onAccountsLoaded();
            }

            @Override
            public void done() {
                if (!doneHandled) {
                    EikaEpaymentWidget.this.done();
                }
            }
        });
    }

    private void onAgreementAccountsLoaded() {
        mMenuItemFullscreen.setEnabled(true);

        List<EpaymentListModel> tmp = new ArrayList<>();
        // In widget layout the loop stops at whichever limit comes first, COUNT_WIDGET_LIST or the
        // array length.
        if (getLayoutState() == LAYOUT_STATE_WIDGET) {
            for (int i = 0; i < COUNT_WIDGET_LIST && i < mEFakturaModels.length; i++) {
                tmp.add(EpaymentListModel.newInstance(mEFakturaModels[i]));
            }
        } else {
            for (int i = 0; i < mEFakturaModels.length; i++) {
                tmp.add(EpaymentListModel.newInstance(mEFakturaModels[i]));
            }
        }

        // A new adapter replaces the old one on every rebuild, so click handlers always bind to
        // the current invoice array.
        EPaymentRecyclerAdapter recyclerAdapter = new EPaymentRecyclerAdapter(tmp.toArray(new EpaymentListModel[tmp.size()]));
        mRecyclerView.setAdapter(recyclerAdapter);
    }


    /**
     * Posting defers loadEpayments to the Handler's thread instead of running it inside the change
     * notifier's call stack.
     */
    private void reloadEpayments(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                loadEpayments();
            }
        });
    }

    private void loadEpayments() {
        if (isRunning()) {
            return;
        }

        running();
        // Disabled while loading and re-enabled only when onAgreementAccountsLoaded rebuilds the
        // list.
        mMenuItemFullscreen.setEnabled(false);

        EPaymentService.getEFakturaList(new WidgetResponseListener<EFakturaModel[]>(EikaEpaymentWidget.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEpayments();
            }
        }) {
            private boolean success;

            @Override
            public void success(EFakturaModel[] models) {
                mEFakturaModels = models;
                success = true;
                // done() must come before onEpaymentsLoaded. That method may call loadAccounts,
                // which returns immediately while isRunning() is still true.
                EikaEpaymentWidget.this.done();
                onEpaymentsLoaded();
            }

            @Override
            public void done() {
                if (!success) {
                    EikaEpaymentWidget.this.done();
                }
            }

        });
    }

    private class EPaymentRecyclerAdapter extends RecyclerView.Adapter<EpaymentViewHolder> {
        private final EpaymentListModel[] items;

        private EPaymentRecyclerAdapter(EpaymentListModel[] items) {
            this.items = items;
        }

        @Override
        public EpaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.epayment_widget_listitem_no, parent, false);
            return new EpaymentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EpaymentViewHolder holder, int position) {
            final EpaymentListModel item = items[position];

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEPaymentSelected(item);
                }
            });

            // Rows flagged by isAftaleGiro cannot be dragged. The long press only shows a "not
            // payable" toast and is consumed.
            if (item.domainModel.isAftaleGiro()) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        //Show warning and return true
                        DefaultToast.makeText(getContext(), R.string.epayment_notPayable_label, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            } else {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Opens the account picker first so its drop zone exists, then starts a
                        // drag whose ClipData carries the invoice in an Intent extra named "data".
                        openAccountPicker(item);
                        Drawable background = v.getBackground();
                        if (background != null) {
                            // Replacing the drawable state with only state_enabled drops any
                            // pressed highlight left by the long press.
                            background.setState(new int[] {android.R.attr.state_enabled});
                        }

                        Intent intent = new Intent();
                        intent.putExtra("data", item.domainModel);

                        ClipDescription description = new ClipDescription("label", new String[]{"mimetype"});
                        ClipData.Item itemm = new ClipData.Item(intent);
                        ClipData dragData = new ClipData(description, itemm);

                        View.DragShadowBuilder myShadow = SdcDragShadowBuilder.getInstance(v);


                        // startDragAndDrop exists from API 24 (N). Older devices fall back to the
                        // deprecated startDrag with the same arguments.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            v.startDragAndDrop(dragData, myShadow, null, 0);
                        } else {
                            v.startDrag(dragData, myShadow, null, 0);
                        }

                        // Returning true consumes the long press.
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
            // A null array yields zero rows.
            return items == null ? 0 : items.length;
        }
    }

    private void onEPaymentSelected(EpaymentListModel item) {
        // Passes a new EFakturaModel built from the row's model as a one-element array, together
        // with that invoice's ecard number.
        EFakturaModel epayment = new EFakturaModel(item.domainModel);

        Intent intent = EikaEPaymentDetailsActivity.getLauncherIntent(getContext(), item.domainModel.getEcardNumber(), new EPaymentViewModel[]{epayment});
        startActivity(intent);
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId(){
        return R.string.epayment_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // The widget is offered only when the service configuration enables e-payment.
        return serviceConfiguration.isEpayment();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfigurationModel) {
        return widgetServiceConfigurationModel.isEPayments();
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.epayment_widget_menu_no;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Toggles between layouts and sets the title to the action the next tap will
                // perform. Returning false leaves the click unconsumed.
                if (menuItem.getItemId() == R.id.action_full_screen) {
                    if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                        fullScreen();
                        menuItem.setTitle(R.string.app_showWidget_action);
                    } else {
                        widgetScreen();
                        menuItem.setTitle(R.string.app_showAll_action);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Deletion, payment and outboxing all re-run the full invoice fetch through the Handler.
     */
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
    protected boolean isSecure() {
        return true;
    }

    /**
     * Returns one action: its count is the overview's eCardCount, it launches EPaymentActivity,
     * and its label is the widget title.
     */
    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> widgetActions = new ArrayList<>();
        widgetActions.add(new WidgetAction() {
            @Override
            public int getOverviewCount(Overview overview) {
                return overview.geteCardCount();
            }

            @Override
            public Intent getAction() {
                return EPaymentActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }
        });
        return widgetActions;
    }

    public static class EpaymentListModel extends ListItemModel<EFakturaModel> implements Serializable {

        public EpaymentListModel(CharSequence startTop, CharSequence endTop, CharSequence startBottom, CharSequence endBottom, EFakturaModel domainModel) {
            super(startTop, endTop, startBottom, endBottom, domainModel);
        }

        /**
         * Builds the row texts: bold formatted amount at top end, bold label at bottom start and
         * formatted payment date at bottom end. Top start is left empty.
         */
        public static EpaymentListModel newInstance(EFakturaModel domainModel) {
            BankConfiguration configuration = MobilebankConfiguration.getInstance();
            CharSequence endTop = new StyledText(configuration.formatAmount(domainModel.getAmount(), false)).makeBold();
            CharSequence startBottom = new StyledText(domainModel.getLabel()).makeBold();
            CharSequence endBottom = new StyledText(configuration.formatDate(domainModel.getPaymentDate()));
            return new EpaymentListModel("", endTop, startBottom, endBottom, domainModel);
        }
    }

    @Override
    public void onAccountSelected(AccountImpl accountImpl, int groupIndex) {
    }

    @Override
    public void onRetry() {

    }
}
