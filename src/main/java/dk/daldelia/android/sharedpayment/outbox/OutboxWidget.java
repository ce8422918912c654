/*
 * Shows a dashboard widget that lists up to the first three outbox payments. Each payment is a
 * two-row item that opens its details when tapped. After the view is created, the list comes
 * either from the saved instance state or from OutboxService, and both paths end in
 * setupOutboxList, which switches between the list and the empty view. Outbox changes and
 * deletions, successful OTP confirmations, and outtray transfers or giros all post reload to a
 * Handler, which clears the cached model and fetches again. Listeners are registered in onAttached
 * and removed in onDestroy.
 */
package dk.daldelia.android.sharedpayment.outbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnOutboxChanged;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.sharedpayment.OutboxService;
import dk.daldelia.android.sharedpayment.R;
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.AbstractWidgetListAdapter;
import dk.daldelia.android.widget.WidgetList;
import dk.daldelia.android.widget.WidgetListAdapterTwoRows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutboxWidget extends AbstractWidget implements OnOutboxChanged, OTPService.OnSuccessfulOTPListener, OnTransferCreatedListener {

    /**
     * Bundle key for the saved model. The class-name prefix keeps it from clashing with keys that
     * other classes put in the same Bundle.
     */
    private static final String DATA_OUTBOX_LIST_ITEMS = OutboxWidget.class.getName() + ".DATA_OUTBOX_LIST_ITEMS";

    /**
     * Caps the number of rows built from the service result in loadOutboxItems.
     */
    private static final int MAX_ITEMS = 3;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the widget. The listener callbacks post reload through it, so reload runs on that
     * thread and not on the caller's.
     */
    private final Handler mHandler = new Handler();
    /**
     * Null means not yet loaded or cleared by reload. Whatever it holds, including null, is what
     * onSaveWidgetInstanceState stores.
     */
    private OutboxWidgetModel mOutboxWidgetModel;
    private WidgetList mOutboxList;
    private View mEmptyView;

    /**
     * Builds the details intent for a tapped row. It is set in onWidgetCreated, so item taps
     * depend on that having run first.
     */
    private OutboxActivity.State mOutboxState;

    public OutboxWidget(final String key, final boolean expanded, final Map<String, Object> metaData) {
        super(key, expanded, metaData);
    }

    @Override
    public void onAttached(final IDashboardWidget.WidgetContainer widgetContainer) {
        super.onAttached(widgetContainer);
        // Each of these three registrations is matched by an unregister in onDestroy. Without
        // that, the services would keep calling back into a destroyed widget.
        OutboxService.registerOnOutboxChanged(this);
        OTPService.registerSuccessfulOTPListener(this);
        GenericListener.registerListener(this, OnTransferCreatedListener.class);
    }

    @Override
    protected View onCreateView(final ViewGroup parent, final Bundle savedInstanceState) {
        final ViewGroup headerView = getWidgetContainerView();

        // The container is passed only to supply layout parameters. With attachToRoot false, the
        // inflated view is returned unattached for the caller to add.
        return LayoutInflater.from(getContext()).inflate(
                R.layout.outbox_widget,
                headerView,
                false);
    }

    @Override
    public void onWidgetCreated(final Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        mOutboxState = SharedPaymentConfigurationProvider.getSharedPaymentConfiguration().getOutboxState();
        // The views are looked up before setupOutboxList or loadOutboxItems runs, because both of
        // them touch mOutboxList and mEmptyView.
        mOutboxList = (WidgetList) findViewById(R.id.outboxWidgetList);
        mEmptyView = findViewById(android.R.id.empty);

        // Restoring the model from the Bundle avoids a new fetch when the widget is recreated. If
        // the key held null, the model stays null and the else branch loads from the service.
        if (savedInstanceState != null) {
            mOutboxWidgetModel = (OutboxWidgetModel) savedInstanceState.getSerializable(DATA_OUTBOX_LIST_ITEMS);
        }

        if (mOutboxWidgetModel != null) {
            setupOutboxList();
        } else {
            loadOutboxItems();
        }

        // The overview loads on every creation, whichever path filled the list, and it feeds the
        // counter in onOverViewLoaded.
        loadOverView();
    }

    @Override
    protected void onOverViewLoaded(final Overview model) {
        super.onOverViewLoaded(model);
        // The badge shows the full outbox count from the overview, not the at most three rows in
        // the list.
        onCounterBatchChanged(model.getOutBoxCount());
    }

    @Override
    public void onSaveWidgetInstanceState(final Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // A null model is saved as null, so a restore after a reload that had not finished fetches
        // again.
        outState.putSerializable(DATA_OUTBOX_LIST_ITEMS, mOutboxWidgetModel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OutboxService.unregisterOnOutboxChanged(this);
        OTPService.unregisterSuccessfulOTPListener(this);
        GenericListener.unregisterListener(this, OnTransferCreatedListener.class);
    }

    private void onOutboxListLoaded(final OutboxWidgetModel outboxWidgetModel) {
        mOutboxWidgetModel = outboxWidgetModel;
        setupOutboxList();
    }

    private void setupOutboxList() {

        // Three cases count as empty here: no model, a null array (the service returned null), or
        // a zero-length array. All of them show the empty view and hide the view-all menu item.
        if (mOutboxWidgetModel == null || mOutboxWidgetModel.getOutboxListItems() == null || mOutboxWidgetModel.getOutboxListItems().length == 0) {
            mOutboxList.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            getWidgetToolbar()
                    .getMenu()
                    .findItem(R.id.outbox_widget_action_view_all)
                    .setVisible(false);

        } else {
            getWidgetToolbar()
                    .getMenu()
                    .findItem(R.id.outbox_widget_action_view_all)
                    .setVisible(true);
            // The toolbar is shown explicitly only when there are rows to list.
            showToolBar();
            mOutboxList.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);


            // A new adapter is built on every call, so rows left from an earlier model are
            // replaced, not appended.
            final WidgetListAdapterTwoRows<OutboxListItem> adapter =
                    new WidgetListAdapterTwoRows<>(getContext(), mOutboxWidgetModel.getOutboxListItems());
            adapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<OutboxListItem>() {
                @Override
                public void onItemSelected(final View view, final OutboxListItem item) {
                    // The details screen receives a one-element array holding only the tapped
                    // payment, plus that payment's entity key.
                    final Intent intent = mOutboxState.getDetailsIntent(
                            getContext(),
                            new OutboxPaymentListItem[]{item.domainModel},
                            item.domainModel.getEntityKey());
                    startActivity(intent);
                }
            });
            mOutboxList.setWidgetListAdapter(adapter);
        }
    }

    private void loadOutboxItems() {
        // Prevents overlapping fetches. The flag set by running() is cleared through the done
        // override below, so the next reload is not blocked.
        if (isRunning()) {
            return;
        }

        running();
        // The click listener passed with the response listener calls loadOutboxItems again, giving
        // the widget a retry action.
        OutboxService.getOutbox(new WidgetResponseListener<OutboxPaymentListItem[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadOutboxItems();
            }
        }) {
            @Override
            public void success(final OutboxPaymentListItem[] result) {
                OutboxListItem[] outboxListItems = null;
                if (result != null) {
                    final List<OutboxListItem> list = new ArrayList<>();

                    // The count is incremented before the check, so exactly the first MAX_ITEMS
                    // results are kept. For example, with 5 results, items 1 to 3 are added, and
                    // the 4th makes count 4, which is greater than 3, so the loop breaks.
                    int count = 0;
                    for (OutboxPaymentListItem item : result) {
                        count++;
                        if (count > MAX_ITEMS) {
                            break;
                        }
                        list.add(OutboxListItem.createOutboxListItem(item, getContext()));
                    }
                    outboxListItems = list.toArray(new OutboxListItem[list.size()]);
                }

                // The total is always Amount.NULL_VALUE here; only the rows come from the result.
                onOutboxListLoaded(new OutboxWidgetModel(Amount.NULL_VALUE, outboxListItems));
            }

            @Override
            public void done() {
                super.done();
                // The qualified call is needed because a plain done() inside this anonymous class
                // would call the listener's own done and recurse. This one clears the widget's
                // running state.
                OutboxWidget.this.done();
            }
        });
    }

    private void reload() {
        // The model is cleared first, so a state save before the new result arrives stores null
        // and triggers a fresh load on restore.
        this.mOutboxWidgetModel = null;
        // mOutboxList is null until onWidgetCreated has run. In that case only the model is
        // cleared, and the later onWidgetCreated loads because the model is null.
        if (mOutboxList != null) {
            mOutboxList.removeAllViews();
            loadOutboxItems();
        }
    }

    @Override
    public void outboxDeleted() {
        // Deletion, outbox change and successful OTP each trigger the same full reload.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void outboxChanged() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void successfulOTP(OtpListenerNotificationDomainState state) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void transferCreated(TransferType transferType) {
        // Only outtray transfers refresh the list; other transfer types are ignored.
        if (transferType == TransferType.outtray) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    @Override
    public void giroCreated(TransferType transferType) {
        // Giros follow the same outtray-only rule as transferCreated.
        if (transferType == TransferType.outtray) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.outbox_title;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        // Availability is checked against the service configuration here and against the widget
        // configuration in isWidgetAvailable.
        return serviceConfiguration.isOutbox();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel model) {
        return model.isOutbox();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.outbox_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {

                // The view-all and receipts items each open their own activity. Any other id
                // returns false, so the click is left unhandled for other handlers.
                if (item.getItemId() == R.id.outbox_widget_action_view_all) {
                    startActivity(OutboxActivity.getLauncherIntent(getContext()));
                    return true;
                } else if (item.getItemId() == R.id.outbox_widget_action_receipts) {
                    startActivity(OutboxReceiptListActivity.getLauncherIntent(getContext()));
                    return true;
                }

                return false;
            }
        };
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Builds two actions: the outbox, which shows its count from the overview, and the receipt
        // list.
        ArrayList<WidgetAction> actions = new ArrayList<>();

        actions.add(new WidgetAction() {


            @Override
            public int getOverviewCount(Overview overview) {
                return overview.getOutBoxCount();
            }

            @Override
            public Intent getAction() {
                return OutboxActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(R.string.outbox_title);
            }

        });

        actions.add(new WidgetAction() {


            @Override
            public Intent getAction() {
                return OutboxReceiptListActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(R.string.outbox_receipts_list_label);
            }

            @Override
            public int getOverviewCount(final Overview overview) {
                // The receipts action returns -1 and reads nothing from the overview.
                return -1;
            }

        });

        return actions;
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }

    /**
     * Serializable so it can be put in the Bundle under DATA_OUTBOX_LIST_ITEMS.
     */
    private static class OutboxWidgetModel implements Serializable {

        private final Amount totalAmount;
        private final OutboxListItem[] outboxListItems;

        private OutboxWidgetModel(final Amount totalAmount, final OutboxListItem[] outboxListItems) {
            this.totalAmount = totalAmount;
            this.outboxListItems = outboxListItems;
        }

        public Amount getTotalAmount() {
            return totalAmount;
        }

        public OutboxListItem[] getOutboxListItems() {
            return outboxListItems;
        }
    }

    /**
     * Carries the four texts for a two-row cell and keeps the source payment as domainModel, which
     * the item-selected listener reads.
     */
    private static class OutboxListItem extends ListItemModel<OutboxPaymentListItem> implements Serializable {

        private OutboxListItem(final CharSequence topStart, final CharSequence topEnd,
                               final CharSequence bottomStart, final CharSequence bottomEnd,
                               final OutboxPaymentListItem domainModel) {
            super(topStart, topEnd, bottomStart, bottomEnd, domainModel);
        }

        public static OutboxListItem createOutboxListItem(final OutboxPaymentListItem listItem, final Context context) {
            // The top row shows the bold label and the bold formatted amount. The bottom row shows
            // the sub-label and the payment date formatted by MobilebankConfiguration.
            final StyledText topStart = new StyledText(listItem.getLabel()).makeBold();
            final StyledText topEnd = StyledText.getAmountInstance(context, listItem.getAmount()).makeBold();
            final CharSequence bottomStart = listItem.getSubLabel();
            final CharSequence bottomEnd = MobilebankConfiguration.getInstance().formatDate(listItem.getPaymentDate());
            return new OutboxListItem(topStart, topEnd, bottomStart, bottomEnd, listItem);
        }
    }
}
