/*
 * Dashboard widget that lists up to three new e-invoices from EInvoiceService as two-row items.
 * Tapping an item opens the form activity, and the footer menu opens the full list. On creation
 * the item array is restored from the saved bundle, or fetched from the service when none was
 * saved, and it is saved back on state save. The widget registers as an OTP listener while
 * attached, and an EINVOICE notification clears the items and reloads them. The dashboard counter
 * and the widget action both use the overview's eCard count.
 */
package dk.daldelia.android.payment.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.payment.einvoice.model.EInvoiceListSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.service.EInvoiceService;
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

import org.joda.time.LocalDate;

public class SEEInvoiceWidget extends AbstractWidget implements OTPService.OnSuccessfulOTPListener {

    /**
     * Bundle key for the item array, prefixed with the simple class name to keep it apart from
     * other keys in the same bundle.
     */
    private static final String DATA_EINVOICE_LIST_ITEMS = SEEInvoiceWidget.class.getSimpleName() + ".DATA_EINVOICE_LIST_ITEMS";
    /**
     * Caps how many new e-invoices loadEInvoices turns into list items.
     */
    private static final int MAX_SIZE=3;

    /**
     * Last result from the service, replaced only when a non-null result arrives.
     */
    private EInvoiceListSE mEInvoices;
    private WidgetList mWidgetList;
    /**
     * Items currently shown. Null means nothing has loaded yet or a refresh has cleared them, and
     * onWidgetCreated then fetches from the service instead of rebuilding.
     */
    private EInvoiceListItem[] mEInvoiceListItems;

    /**
     * Set when the service reports any paid e-invoices. It keeps the footer toolbar visible even
     * when no new e-invoices are listed.
     */
    boolean mIsSignedEInvoiceInList;



    /**
     * Only the view-all item is consumed, by launching the list activity. Other items return false
     * so they are left to default handling.
     */
    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final FragmentActivity activity = getParentFragment().getActivity();

            if (item.getItemId() == R.id.einvoice_widget_action_view_all) {
                startActivity(SEEInvoiceListActivity.getLauncherIntent(activity));
                return true;
            }
            return false;
        }
    };

    public SEEInvoiceWidget(String containerId, boolean expanded, Map<String, Object> data) {
        super(containerId, expanded, data);
    }

    @Override
    protected View onCreateView(ViewGroup parent, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.einvoice_widget, parent, false);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer widgetPresenter) {
        super.onAttached(widgetPresenter);

        // Paired with the unregister call in onDestroy, so successfulOTP is only received while
        // the widget is alive.
        OTPService.registerSuccessfulOTPListener(this);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        mWidgetList = (WidgetList) findViewById(R.id.eInvoiceWidgetList);

        // The saved value comes back as a Serializable and is converted to a typed array through
        // MobilebankApplication.getArray.
        if (savedInstanceState != null) {
            mEInvoiceListItems = (EInvoiceListItem[]) MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_EINVOICE_LIST_ITEMS), EInvoiceListItem.class);
        }

        // Restored items rebuild the list without a network call; otherwise a fetch is started.
        if (mEInvoiceListItems != null) {
            setupEInvoiceList();
        } else {
            loadEInvoices();
        }

        // The overview is loaded on both paths, and onOverViewLoaded then updates the counter.
        loadOverView();
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);

        // May store null when no load has finished yet, which makes the next creation fetch again.
        outState.putSerializable(DATA_EINVOICE_LIST_ITEMS, mEInvoiceListItems);
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        super.onOverViewLoaded(overview);

        // Same count that the widget action reports in getOverviewCount.
        onCounterBatchChanged(overview.geteCardCount());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        OTPService.unregisterSuccessfulOTPListener(this);
    }

    private void onEInvoiceListLoaded(EInvoiceListItem[] eInvoices) {
        mEInvoiceListItems = eInvoices;

        setupEInvoiceList();
    }

    private void setupEInvoiceList() {
        View emptyView = findViewById(android.R.id.empty);
        // A non-empty array shows the list and toolbar and installs a fresh adapter each time. A
        // null or empty array shows the empty view, and the toolbar is hidden only when no paid
        // e-invoices have been seen.
        if (mEInvoiceListItems != null && mEInvoiceListItems.length>= 1) {
            emptyView.setVisibility(View.GONE);

            mWidgetList.setVisibility(View.VISIBLE);

            showToolBar();

            final WidgetListAdapterTwoRows adapter = new WidgetListAdapterTwoRows<EInvoiceListItem>(getContext(), mEInvoiceListItems);
            adapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<EInvoiceListItem>() {
                @Override
                public void onItemSelected(View view, EInvoiceListItem item) {
                    Context context=getContext();
                    // Opens the form for the e-invoice held in the item's domain model.
                    startActivity(SEEInvoiceFormActivity.getLauncherIntent(context, item.domainModel.getEinvoice()));
                }
            });
            mWidgetList.setWidgetListAdapter(adapter);

        } else {
            emptyView.setVisibility(View.VISIBLE);

            mWidgetList.setVisibility(View.GONE);
            if(!mIsSignedEInvoiceInList) {
                hideToolBar();
            }

        }
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.einvoice_title;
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
    public void successfulOTP(OtpListenerNotificationDomainState otpNotificationType) {
        // Other notification types are ignored. The refresh is posted through mHandler, so it runs
        // on that handler's thread rather than on the caller's.
        if (otpNotificationType == OtpListenerNotificationDomainState.EINVOICE) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    private void loadEInvoices() {
        // A call while a request is in flight is dropped. running() marks the widget busy, and the
        // listener's done callback calls the widget's done().
        if (!isRunning()) {
            running();
            // The click listener passed to the response listener retries by calling loadEInvoices
            // again.
            EInvoiceService.getEInvoices(new WidgetResponseListener<EInvoiceListSE>(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEInvoices();
                }
            }) {
                @Override
                public void success(EInvoiceListSE result) {
                    // A null result changes nothing, and the list is not rebuilt.
                    if (result != null) {
                        mEInvoices = result;
                        List<EInvoiceListItem> batchItems = new ArrayList<>();
                        // The size check comes after each add, so with five new e-invoices the
                        // loop stops once three items exist, and with two it keeps both.
                        if(mEInvoices.getNew()!=null && mEInvoices.getNew().size()>0) {
                            for (EInvoiceSE e : mEInvoices.getNew()) {
                                batchItems.add(EInvoiceListItem.createEInvoiceListItem(getContext(), e));
                                if (batchItems.size() >= MAX_SIZE) {
                                    break; // from for loop
                                }
                            }
                        }

                        // Paid e-invoices only set the flag; none of them become list items.
                        if(mEInvoices.getPaid()!=null && mEInvoices.getPaid().size()>0) {
                            mIsSignedEInvoiceInList=true;
                        }

                        // With no new e-invoices this passes an empty array, which shows the empty
                        // view.
                        onEInvoiceListLoaded(batchItems.toArray(new EInvoiceListItem[batchItems.size()]));
                    }
                }

                @Override
                public void done() {
                    super.done();

                    // Qualified with SEEInvoiceWidget.this because the anonymous listener has its
                    // own done(), which super.done() has already handled.
                    SEEInvoiceWidget.this.done();
                }
            });
        }
    }

    private void refresh() {
        // Clearing first means an ignored load, skipped because one is already running, leaves
        // that in-flight result to fill the items.
        mEInvoiceListItems = null;

        loadEInvoices();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.einvoice_widget_menu;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Returns a single action whose count, launcher intent and label match the counter, the
        // footer view-all item and the title.
        final ArrayList<WidgetAction> actions = new ArrayList<>();

        actions.add(new WidgetAction() {
            @Override
            public int getOverviewCount(Overview overview) {
                return overview.geteCardCount();
            }

            @Override
            public Intent getAction() {
                return SEEInvoiceListActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }
        });

        return actions;
    }

    @Override
    public boolean isOverviewChangedListener() {
        return true;
    }

    @Override
    protected boolean isSecure() {
        return true;
    }


    /**
     * List item carrying the EInvoiceSE as its domain model. It is Serializable so the item array
     * can be stored in the bundle.
     */
    private static class EInvoiceListItem extends ListItemModel<EInvoiceSE> implements Serializable {

        public EInvoiceListItem(CharSequence name, CharSequence ammount, CharSequence date, CharSequence remark, EInvoiceSE eInvoiceSE) {
            super(name, ammount, date, remark, eInvoiceSE);
        }

        public static EInvoiceListItem createEInvoiceListItem(Context context, EInvoiceSE eInvoiceSE) {

            StyledText nameStyledText = new StyledText(eInvoiceSE.getCreditorResource().getCreditorName()).makeBold();
            StyledText ammountStyledText = new StyledText(MobilebankConfiguration.getInstance().formatAmount(eInvoiceSE.getAmount(), false)).makeBold();
            // Passed in the constructor's date slot: the creditor type name and the creditor id,
            // separated by a space.
            String typeStyledText = eInvoiceSE.getCreditorResource().getCreditorType().name() + " " + eInvoiceSE.getCreditorResource().getId();
            CharSequence remark;
            // A payment date after today is shown plain. Today or earlier is coloured with the
            // colour StyledText returns for -1, so a date of today is coloured and tomorrow is
            // plain.
            if(eInvoiceSE.getPaymentDate().isAfter(LocalDate.now())) {
                remark=MobilebankConfiguration.getInstance().formatDate(eInvoiceSE.getPaymentDate());
            }
            else {
                remark=new StyledText(MobilebankConfiguration.getInstance().formatDate(eInvoiceSE.getPaymentDate())).setColor(StyledText.getColorForNumber(context, -1));

            }
            return new EInvoiceListItem(nameStyledText, ammountStyledText, typeStyledText, remark, eInvoiceSE);
        }

    }

}
