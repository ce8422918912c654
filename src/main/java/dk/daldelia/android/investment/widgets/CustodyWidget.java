/*
 * Shows the custody overview as a widget: a summary row with the total value, up to three deposits
 * as two-row list items, or an empty state when there are none. On creation it restores the model
 * from saved state. If no model is restored and the investment configuration enables deposits, it
 * fetches the overview through CustodyService and renders it in onCustodyOverviewLoaded.
 * Cache-reset callbacks only set a flag, and the reload runs on the next onResume, while onRefresh
 * reloads at once and asks the backend to clear its cache. The footer show-all item stays disabled
 * until deposits have been rendered.
 */
package dk.daldelia.android.investment.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.custody.CustodyActivity;
import dk.daldelia.android.investment.custody.CustodyOverviewActivity;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyOverviewModel;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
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

/**
 * Implements the cache-reset callback so the service can tell this widget that its cached overview
 * is stale.
 */
public class CustodyWidget extends AbstractWidget implements CustodyService.OnCustodyOverviewCacheReset {
    private static final String DATA_OVERVIEW = CustodyWidget.class.getName() + ".DATA_OVERVIEW";
    /**
     * Cap on the rows shown: with five deposits only the first three become list items, and the
     * rest are reachable through the show-all screen.
     */
    private static final int CUSTODY_LIST_SIZE_STATE_WIDGET = 3;
    private WidgetList mWidgetList;
    private CustodyOverviewModel custodyOverviewModel;
    /**
     * Set by custodyOverviewCacheReset and consumed in onResume, so a reset never triggers a load
     * directly from the callback.
     */
    private boolean reloadCustodyOverview = false;
    private List<CustodyListItem> mCustodyListItems;
    /**
     * Kept so onCustodyOverviewLoaded can enable it later; it stays null if the footer menu has no
     * show-all item.
     */
    private MenuItem mMenuItemFullscreen;

    public CustodyWidget(@NonNull String widgetId, boolean screenSize, @NonNull Map<String, Object> args) {
        super(widgetId, screenSize, args);
    }

    @Override
    protected View onCreateView(@NonNull ViewGroup container, @Nullable Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.custody_list_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // Disable the fullscreen item until custodies have been loaded
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_show_all);
        if (mMenuItemFullscreen != null) {
            mMenuItemFullscreen.setEnabled(false);
        }

        mWidgetList = (WidgetList) findViewById(R.id.custodyWidgetListView);

        // restore the custody overview from the saved instance state.
        if (savedInstanceState != null) {
            // The result can still be null if the bundle lacks the key, which falls through to the
            // load below.
            this.custodyOverviewModel = (CustodyOverviewModel) savedInstanceState.getSerializable(DATA_OVERVIEW);
        }

        // Without a model and without the deposit service, the render runs with a null model,
        // which shows the empty state instead of loading.
        if (this.custodyOverviewModel == null && hasDepositService()) {
            this.loadCustodyOverview(false);
        } else {
            this.onCustodyOverviewLoaded();
        }

        // set up callback for when the custody overview cache is reset, so we can reload the custody overview.
        CustodyService.registerOnCustodyOverviewResetListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // custody overview cache reset callback is no longer needed.
        CustodyService.unregisterOnCustodyOverviewResetListener(this);
    }

    @Override
    public void onSaveWidgetInstanceState(@NonNull Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        // save the custody overview in the instance state.
        outState.putSerializable(DATA_OVERVIEW, this.custodyOverviewModel);
    }

    @Nullable
    @Override
    protected CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.investment_custody_header;
    }

    @Override
    public boolean isWidgetAvailable(@NonNull WidgetServiceConfigurationModel configuration) {
        // Only show the widget if custody is available
        return configuration.isCustody();
    }

    @Override
    protected boolean hasFooterToolbar() {
        return super.hasFooterToolbar();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.custody_list_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int mId = item.getItemId();

                if (mId == R.id.action_show_all) {
                    startActivity(CustodyOverviewActivity.getLauncherIntent(getContext()));
                }

                // Returns false for every item, including show-all, so the click is never reported
                // as consumed.
                return false;
            }
        };
    }

    /**
     * Returns false when the configuration or its investment section is missing. The cast assumes
     * the stored configuration is a ServiceConfiguration.
     */
    private boolean hasDepositService() {
        ServiceConfiguration mobilebankServiceConfiguration = (ServiceConfiguration) MobilebankConfiguration.getInstance().getServiceConfiguration();
        if (mobilebankServiceConfiguration != null && mobilebankServiceConfiguration.getInvestment() != null) {
            return mobilebankServiceConfiguration.getInvestment().isDeposit();
        }
        return false;
    }

    private void onCustodyOverviewLoaded() {
        final View summaryContainer = findViewById(R.id.summaryContainer);
        final View custodyWidgetDiver = findViewById(R.id.custodiesListWidgetDivider);
        final TextView summaryValue = (TextView) findViewById(R.id.summaryValue);
        final TextView summaryLabel = (TextView) findViewById(R.id.summaryLabel);
        final View emptyState = findViewById(android.R.id.empty);

        // If the custody details overview is null or contains no deposits, hide the custody list
        if (this.custodyOverviewModel == null || this.custodyOverviewModel.getDeposits().length < 1) {
            summaryContainer.setVisibility(View.GONE);
            custodyWidgetDiver.setVisibility(View.GONE);
            mWidgetList.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
            // Hiding the toolbar also hides the show-all action while there is nothing to show.
            this.hideToolBar();
            return;
        }

        emptyState.setVisibility(View.GONE);
        summaryContainer.setVisibility(View.VISIBLE);
        custodyWidgetDiver.setVisibility(View.VISIBLE);
        mWidgetList.setVisibility(View.VISIBLE);
        this.showToolBar();

        if (mMenuItemFullscreen != null) {
            mMenuItemFullscreen.setEnabled(true);
        }

        summaryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        summaryValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        summaryValue.setText(this.custodyOverviewModel.getTotalValue().getLocalizedValueWithCurrency());

        // Create and add the custody list items
        this.mCustodyListItems = new ArrayList<>();
        // Counts the items added and stops the loop at the cap. With two deposits, both are added
        // and the loop ends on its own.
        int i = 0;
        for (CustodyDetailsModel custodyModel : custodyOverviewModel.getDeposits()) {
            if (i >= CUSTODY_LIST_SIZE_STATE_WIDGET)
                break;

            this.mCustodyListItems.add(CustodyListItem.createCustodyListItem(custodyModel));

            i++;
        }

        // A new adapter replaces the previous one on every render, so reloads do not append to the
        // old rows.
        final WidgetListAdapterTwoRows<CustodyListItem> listAdapter = new WidgetListAdapterTwoRows<>(getContext(), this.mCustodyListItems);
        listAdapter.setOnItemSelectedListener(new AbstractWidgetListAdapter.OnItemSelectedListener<CustodyListItem>() {
            @Override
            public void onItemSelected(View view, CustodyListItem item) {
                // domainModel is the CustodyDetailsModel passed to createCustodyListItem, so the
                // detail screen opens for the tapped deposit.
                startActivity(CustodyActivity.getLauncherIntent(getContext(), item.domainModel));
            }
        });

        this.mWidgetList.setWidgetListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared even when loadCustodyOverview returns early because a load is
        // already running.
        if (this.reloadCustodyOverview) {
            this.loadCustodyOverview(false);
            this.reloadCustodyOverview = false;
        }
    }

    /**
     * The isRunning and running pair prevents overlapping requests. The retry click listener calls
     * this method again with the same clearBackendCache value.
     */
    private void loadCustodyOverview(final boolean clearBackendCache) {
        if (this.isRunning()) {
            return;
        }
        this.running();

        WidgetResponseListener<CustodyOverviewModel> responseListener = new WidgetResponseListener<CustodyOverviewModel>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCustodyOverview(clearBackendCache);
            }
        }) {
            @Override
            public void success(CustodyOverviewModel model) {
                // The model is stored before rendering because onCustodyOverviewLoaded reads the
                // field rather than taking a parameter.
                CustodyWidget.this.custodyOverviewModel = model;

                onCustodyOverviewLoaded();
            }

            @Override
            public void done() {
                super.done();
                // Releases the running state set by running(); without it every later load would
                // return early.
                CustodyWidget.this.done();
            }
        };

        CustodyService.getCustodyOverview(responseListener, clearBackendCache);
    }

    @Override
    public void custodyOverviewCacheReset() {
        // Only marks the data as stale; the actual reload waits for onResume.
        this.reloadCustodyOverview = true;
    }

    @Override
    public void onRefresh() {
        // Passing true makes the service clear the backend cache, unlike the initial and on-resume
        // loads, which pass false.
        this.loadCustodyOverview(true);
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        // Builds one action that opens the full custody overview, labelled with the widget title.
        ArrayList<WidgetAction> actions = new ArrayList<>();

        actions.add(new WidgetAction() {
            @Override
            public Intent getAction() {
                return CustodyOverviewActivity.getLauncherIntent(context);
            }

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {
                // Returns the same value for every overview and ignores its argument.
                return -1;
            }
        });

        return actions;
    }

    @Override
    public boolean isServiceAvailable(@NonNull ServiceConfiguration serviceConfiguration) {
        // Returns true for every configuration; the widget's visibility is decided by
        // isWidgetAvailable instead.
        return true;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    /**
     * Row model for the two-row adapter. The top row holds the name and value in bold, and the
     * bottom row holds the display id and the intraday change.
     */
    private static class CustodyListItem extends ListItemModel<CustodyDetailsModel> implements Serializable {
        public CustodyListItem(CharSequence topStart, CharSequence topEnd, CharSequence bottomStart, CharSequence bottomEnd, CustodyDetailsModel model) {
            super(topStart, topEnd, bottomStart, bottomEnd, model);
        }

        public static CustodyListItem createCustodyListItem(CustodyDetailsModel custodyModel) {
            CharSequence topStart = new StyledText(custodyModel.getName()).makeBold();
            CharSequence topEnd = new StyledText(custodyModel.getDepositValue().getLocalizedValueWithCurrency()).makeBold();

            // Stays empty when the intraday change or its factor is missing, so the row simply
            // shows no change figure.
            CharSequence bottomEnd = "";
            if (custodyModel.getIntradayChange() != null && custodyModel.getIntradayChange().getFactor() != null) {
                // A factor of zero or below gets no prefix and a positive factor gets a leading
                // "+". The text itself comes from the localized percent form.
                String intradayChangeText = (custodyModel.getIntradayChange().getFactor().getFactor() <= 0 ? "" : "+") + custodyModel.getIntradayChange().getFactor().getLocalizedWithPercent();
                // The colour is chosen by ColorHelper from the same factor as the text, so the
                // sign and the colour always come from one value.
                int factorColor = ColorHelper.getFactorColor(MobilebankApplication.getMobilbankApplication(), custodyModel.getIntradayChange().getFactor());
                bottomEnd = new StyledText(intradayChangeText).setColor(factorColor);
            }
            CharSequence bottomStart = custodyModel.getDisplayId();

            return new CustodyListItem(topStart, topEnd, bottomStart, bottomEnd, custodyModel);
        }
    }
}
