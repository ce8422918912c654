/*
 * Shows a dashboard widget that lists at most three e-payments as two-row items, or an empty view
 * with the toolbar hidden when there are none. On creation it restores the serialized list model
 * from saved state or fetches payments from EPaymentService, then loads the overview so the badge
 * counter shows the e-card count. The model field is shared by the load callback, state saving and
 * reload. A successful OTP event clears the model and fetches again through the handler. The OTP
 * listener is registered in onAttached and unregistered in onDestroy, and the footer menu and
 * widget action open the full e-payment screen.
 */
package dk.daldelia.android.payment.epayment;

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
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.epayment.model.EPayment;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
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

public class DKEpaymentWidget extends AbstractWidget implements OTPService.OnSuccessfulOTPListener {

    /**
     * Bundle key for the serialized list model, built from the class name.
     */
    private static final String DATA_EPAYMENT_LIST_ITEMS = DKEpaymentWidget.class.getName() + ".DATA_EPAYMENT_LIST_ITEMS";
    /**
     * Only this many payments from the service result become list items; the rest are dropped.
     */
    private static final int MAX_ITEMS = 3;

    private View mEmptyView;
    private WidgetList mEpaymentList;
    private EpaymentWidgetModel mEpaymentWidgetModel;
    /**
     * Created when the widget is built; successful OTP callbacks post their reload through it
     * instead of touching views inside the callback.
     */
    private final Handler mHandler = new Handler();

    public DKEpaymentWidget(String tag, boolean isSmall, Map<String, Object> map) {
        super(tag, isSmall, map);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer widgetContainer) {
        super.onAttached(widgetContainer);
        // Paired with the unregister call in onDestroy; while registered, each successful OTP
        // reloads the list.
        OTPService.registerSuccessfulOTPListener(this);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstance) {
        // The container is passed only for layout parameters; with false the inflated view is
        // returned without being attached here.
        return LayoutInflater.from(getContext()).inflate(R.layout.epayment_widget_list_dk, getWidgetContainerView(), false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstance) {
        super.onWidgetCreated(savedInstance);
        mEpaymentList = (WidgetList) findViewById(R.id.dkEpaymentWidgetList);
        mEmptyView = findViewById(R.id.dkEpaymentWidgetempty);
        // A restored model skips the network fetch, even one holding no items. A null model, on a
        // fresh start or when nothing was saved, triggers loadEpaymentItems instead.
        if (savedInstance != null) {
            mEpaymentWidgetModel = (EpaymentWidgetModel) savedInstance.getSerializable(DATA_EPAYMENT_LIST_ITEMS);
        }
        if (mEpaymentWidgetModel != null) {
            setupEpaymentList();
        } else {
            loadEpaymentItems();
        }
        // Runs in both branches, so the counter is refreshed through onOverViewLoaded even when
        // the list came from saved state.
        loadOverView();
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);
        // The counter comes from the overview, not the list, so seven e-cards give a badge of 7
        // with only three rows shown.
        onCounterBatchChanged(overview.geteCardCount());
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // This may store null when the fetch has not finished; on restore, null falls back to
        // loading.
        outState.putSerializable(DATA_EPAYMENT_LIST_ITEMS, mEpaymentWidgetModel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OTPService.unregisterSuccessfulOTPListener(this);
    }


    private void onEpaymentListLoaded(EpaymentWidgetModel ePaymentWidgetModel) {
        mEpaymentWidgetModel = ePaymentWidgetModel;
        setupEpaymentList();
    }

    private void setupEpaymentList() {
        // A null model, a null item array and a zero-length array all give the empty state. The
        // toolbar, which holds the footer menu, is hidden only in that case.
        if (mEpaymentWidgetModel == null || mEpaymentWidgetModel.getEpaymentListItems() == null || mEpaymentWidgetModel.getEpaymentListItems().length == 0) {
            mEpaymentList.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
            hideToolBar();
        } else {
            showToolBar();
            mEpaymentList.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            // A new adapter is built on every call, so a reload replaces the old one instead of
            // appending to it.
            final WidgetListAdapterTwoRows<EPaymentListItem> adapter = new WidgetListAdapterTwoRows<>(getContext(), mEpaymentWidgetModel.ePaymentListItems);
            adapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<EPaymentListItem>() {
                @Override
                public void onItemSelected(View view, EPaymentListItem EPaymentListItem) {
                    // The details screen gets the tapped payment's card number and a one-element
                    // array holding that payment.
                    final Intent intent = DKEPaymentDetailsActivity.getLauncherIntent(getContext(), EPaymentListItem.domainModel.geteCardNumber(), new EPaymentViewModel[]{EPaymentListItem.domainModel});
                    startActivity(intent);
                }
            });
            mEpaymentList.setWidgetListAdapter(adapter);
        }
    }

    private void loadEpaymentItems() {
        // Blocks overlapping fetches. running() marks the widget busy, and the done() override
        // clears it when the request ends, whether it succeeds or fails.
        if (isRunning()) {
            return;
        }
        running();
        // The click listener given to WidgetResponseListener runs this method again, so a retry
        // goes through the same busy guard.
        EPaymentService.getEPayments(new WidgetResponseListener<EPayment[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEpaymentItems();
            }
        }) {
            @Override
            public void success(EPayment[] result) {
                // A null result leaves items null, which setupEpaymentList shows as the empty
                // state.
                EPaymentListItem[] items = null;
                if (result != null) {
                    final List<EPaymentListItem> list = new ArrayList<>();
                    int counter = 0;
                    for (EPayment EPayment : result) {
                        // The pre-increment makes counter 1, 2 and 3 for the first three payments.
                        // The fourth makes it 4, which is greater than 3, so a result of five
                        // payments yields three items.
                        if (++counter > MAX_ITEMS) {
                            break;
                        }
                        list.add(EPaymentListItem.createEPaymentListItem(EPayment, getContext()));
                    }
                    items = list.toArray(new EPaymentListItem[list.size()]);
                }
                // The total is set to Amount.NULL_VALUE; setupEpaymentList reads only the items.
                onEpaymentListLoaded(new EpaymentWidgetModel(Amount.NULL_VALUE, items));
            }

            @Override
            public void done() {
                super.done();
                // Both the listener's own done and the widget's done are called; without the
                // second, isRunning would keep blocking later loads.
                DKEpaymentWidget.this.done();
            }
        }, false);
    }

    private void reload() {
        // Clearing the model first means that if the view is not created yet, onWidgetCreated
        // finds no model and fetches itself. Only an existing list is emptied and reloaded here.
        mEpaymentWidgetModel = null;
        if (mEpaymentList != null) {
            mEpaymentList.removeAllViews();
            loadEpaymentItems();
        }
    }

    @Override
    public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }


    @Override
    protected CharSequence getTitle() {
        return getResources()
                .getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.epayment_title;
    }

    /**
     * Stored whole in the instance-state bundle, so its items must be serializable too, which is
     * why EPaymentListItem implements Serializable.
     */
    private static class EpaymentWidgetModel implements Serializable {
        private final Amount totalAmount;
        private final EPaymentListItem[] ePaymentListItems;

        private EpaymentWidgetModel(Amount totalAmount, EPaymentListItem[] ePaymentListItems) {
            this.totalAmount = totalAmount;
            this.ePaymentListItems = ePaymentListItems;
        }

        public Amount getTotalAmount() {
            return this.totalAmount;
        }

        public EPaymentListItem[] getEpaymentListItems() {
            return this.ePaymentListItems;
        }
    }

    private static class EPaymentListItem extends ListItemModel<EPayment> implements Serializable {
        private EPaymentListItem(CharSequence lineTopStart, CharSequence lineTopEnd, CharSequence lineBottomStart, CharSequence lineBottomEnd, EPayment ePayment) {
            super(lineTopStart, lineTopEnd, lineBottomStart, lineBottomEnd, ePayment);
        }

        /**
         * Builds one row: the bold label at top left, the bold formatted amount at top right, an
         * empty bottom left, and the payment date at bottom right in the app-configured format.
         */
        public static EPaymentListItem createEPaymentListItem(EPayment ePayment, Context context) {
            final StyledText topStart = new StyledText(ePayment.getLabel()).makeBold();
            final StyledText topEnd = StyledText.getAmountInstance(context, ePayment.getAmount()).makeBold();
            final String bottomEnd = MobilebankConfiguration.getInstance().formatDate(ePayment.getPaymentDate());
            return new EPaymentListItem(topStart, topEnd, "", bottomEnd, ePayment);
        }
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isEpayment();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel operationalStatusConfiguration) {
        return operationalStatusConfiguration.isEPayments();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.epayment_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.epayment_widget_action_view_all) {
                    // The task activity supplies the context for the full e-payment list screen;
                    // the click is consumed only for this menu item.
                    startActivity(EPaymentActivity.getLauncherIntent(getTaskActivity()));
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> actions = new ArrayList<>();
        // The single action uses the same overview e-card count as the badge and opens the same
        // screen as the footer menu.
        actions.add(new WidgetAction() {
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
        return actions;
    }
}
