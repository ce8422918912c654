/*
 * Dashboard widget that shows the spending overview as a paged chart, with fallback views for the
 * disabled, empty and no-eligible-accounts states. Loading happens in two steps.
 * downloadAvailableSpendingOverviewAccounts fetches the accounts, and its done callback starts
 * downloadSpendingOverview only when hasNoAvailableAccounts is false. The overview is then turned
 * into ChartData and shown by refreshViews. The loaded fields and mSelectedPagerIndex are shared
 * between these callbacks, instance-state saving and the activity-result handler. Clearing
 * mChartData and mAvailableAccountsData in onRefresh is what makes initializeWidget download
 * again, and every screen state is applied as one VisibilityState through setVisibilities.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import dk.daldelia.android.IDashboardWidget;
import dk.daldelia.android.account.model.Account;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.accounttransaction.AccountTransactionConfigurationProvider;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.accounttransaction.service.SpendingOverviewService;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.charts.ChartData;
import dk.daldelia.android.widget.AbstractWidget;

import java.util.ArrayList;
import java.util.Map;

/**
 * Dashboard widget displaying the spending overview chart
 */
public class SpendingOverviewWidget extends AbstractWidget implements SpendingOverviewChartAdapter.Callback, SpendingOverviewService.Callback {

    /**
     * Sentinel for "no page chosen yet". refreshViews then falls back to page 1.
     */
    private static final int PAGER_INDEX_NOT_SET = -1;

    /**
     * State keys are prefixed with the fully qualified class name.
     */
    private static final String DATA_SPENDINGOVERVIEW = SpendingOverviewWidget.class.getName()
            + ".DATA_SPENDINGOVERVIEW";

    private static final String DATA_AVAILABLE_ACCOUNTS = SpendingOverviewWidget.class.getName()
            + ".DATA_AVAILABLE_ACCOUNTS";
    private static final String DATA_CURRENT_ITEM = SpendingOverviewWidget.class.getName()
            + ".DATA_CURRENT_ITEM";


    // Final
    private SpendingOverviewChartAdapter mAdapter;
    private View mEmptyView;

    // Loaded
    private ChartData[] mChartData;
    private SpendingOverview mSpendingOverviewData;
    private Account[] mAvailableAccountsData;

    // Ui
    private SpendingOverviewChartViewPager mViewPager;
    private View mHideButton;
    private View mEmptyAvailableAccountsView;
    /**
     * Holds the page chosen by the user or the spending overview activity. It is restored from
     * state and reapplied by refreshViews.
     */
    private int mSelectedPagerIndex = PAGER_INDEX_NOT_SET;

    public SpendingOverviewWidget(String configId, boolean showToolbar, Map<String, Object> configTokens) {
        super(configId, showToolbar, configTokens);
    }

    @Override
    public void onAttached(IDashboardWidget.WidgetContainer container) {
        super.onAttached(container);
    }

    @Override
    protected View onCreateView(final ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.spending_overview_widget, container, false);

        // setVisibilities dereferences all four views found here, so the layout must contain each
        // of them.
        mViewPager = (SpendingOverviewChartViewPager) v.findViewById(R.id.spending_overview_widget_chartPager);
        mHideButton = v.findViewById(R.id.spending_overview_widget_show_button);
        mEmptyView = v.findViewById(android.R.id.empty);
        mEmptyAvailableAccountsView = v.findViewById(R.id.spending_overview_no_available_accounts);
        return v;
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);

        // The adapter is created after onCreateView because it takes mViewPager.
        mAdapter = new SpendingOverviewChartAdapter(getTaskActivity(),0,mViewPager, this);

        mViewPager.init();
        mViewPager.setAdapter(mAdapter);

        // The chart data itself is not saved. It is rebuilt from the restored SpendingOverview, so
        // restored state with both fields set skips the download in initializeWidget.
        if (savedInstanceState != null) {
            Account[] availableAccounts = (Account[]) savedInstanceState.getSerializable(DATA_AVAILABLE_ACCOUNTS);
            if (availableAccounts != null) {
                mAvailableAccountsData = availableAccounts;
            }
            SpendingOverview overview = (SpendingOverview) savedInstanceState.getSerializable(DATA_SPENDINGOVERVIEW);
            if (overview != null) {
                mSpendingOverviewData = overview;
                mChartData = SpendingOverviewChartDataUtility.createChartData(mSpendingOverviewData, getResources());

            }

            // A missing key yields the sentinel, which leaves mSelectedPagerIndex unchanged.
            int currentItem = savedInstanceState.getInt(DATA_CURRENT_ITEM, PAGER_INDEX_NOT_SET);
            if (currentItem != PAGER_INDEX_NOT_SET) {
                mSelectedPagerIndex = currentItem;
            }


        }

        // Stores the user's choice to see the overview again, shows only the toolbar, then
        // refreshes, or downloads if nothing is loaded yet.
        mHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbstractService.getSessionHandler().setUserEnabledSpendingOverview(true);
                setVisibilities(VisibilityState.SHOW_TOOLBAR);
                initializeWidget(false);
            }
        });

        initializeWidget(false);
    }

    private void initializeWidget(boolean forceReload) {

        boolean isWidgetEnabled = AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled();

        // A download starts only when neither accounts nor chart data are loaded. Example:
        // accounts loaded but the overview request failed gives accounts non-null and mChartData
        // null, so refreshViews runs and shows the empty view instead of retrying.
        if ((mChartData == null && mAvailableAccountsData == null) && isWidgetEnabled) {
            downloadAvailableSpendingOverviewAccounts(forceReload);
        } else {
            refreshViews();
        }
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle savedInstanceState) {
        super.onSaveWidgetInstanceState(savedInstanceState);
        // The current page is saved only when the pager exists. Null data fields are saved as null
        // and ignored on restore.
        if (mViewPager != null) {
            savedInstanceState.putInt(DATA_CURRENT_ITEM, mViewPager.getCurrentItem());
        }

        savedInstanceState.putSerializable(DATA_SPENDINGOVERVIEW, mSpendingOverviewData);
        savedInstanceState.putSerializable(DATA_AVAILABLE_ACCOUNTS, mAvailableAccountsData);
    }

    @Override
    public void onRefresh() {
        // Clearing both fields forces the download branch of initializeWidget.
        // mSpendingOverviewData keeps the old value until a new overview succeeds.
        mChartData = null;
        mAvailableAccountsData = null;
        initializeWidget(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result that carries an intent brings a page index back. The index
        // defaults to 1 when the extra is missing.
        if (requestCode == SpendingOverviewActivity.REQUEST_CODE_SPENDINGOVERVIEW) {
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data == null) {
                    return;
                }
                int activityPerspectiveIndex = data.getIntExtra(SpendingOverviewActivity.DATA_PERSPECTIVE_INDEX, 1);

                mSelectedPagerIndex = activityPerspectiveIndex;
                mViewPager.setCurrentItem(activityPerspectiveIndex, false);

                // The fake drag is started only when the adapter has pages.
                if (mViewPager.getAdapter().getCount() > 0) {
                    mViewPager.doFakeDrag();
                }

            }
        }
    }

    /**
     * Retrieves available accounts from service and, if any are available, downloads the spending overview
     * @param forceReload whether the spending overview cache is cleared
     */
    private void downloadAvailableSpendingOverviewAccounts(final boolean forceReload) {
        // running() marks the widget busy, and the listener's done() is the matching end. A second
        // call while busy is ignored.
        if (isRunning()) {
            return;
        }

        running();
        SpendingOverviewService.getSpendingOverviewAvailableAccounts(new WidgetResponseListener<AccountsResponse>(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry listener given to WidgetResponseListener reloads with forceReload set.
                downloadAvailableSpendingOverviewAccounts(true);
            }
        }) {
            @Override
            public void success(AccountsResponse result) {
                mAvailableAccountsData = result.getAccounts();
            }

            @Override
            public void done() {
                // done() is called before downloadSpendingOverview, which has its own isRunning
                // guard.
                SpendingOverviewWidget.this.done();
                // hasNoAvailableAccounts also switches to the no-accounts view when the list is
                // empty, so the overview is then not requested.
                if (!hasNoAvailableAccounts()) {
                    downloadSpendingOverview(forceReload);
                }
            }
        });
    }

    /**
     * Contacts the SpendingOverviewService to retrieve the spendingOverview
     * @param invalidateCache whether the cached spending overview is cleared
     */
    private void downloadSpendingOverview(boolean invalidateCache) {
        if (isRunning()) {
            return;
        }

        running();

        // invalidateCache is passed as the service call's second argument. The retry listener
        // always passes true.
        SpendingOverviewService.getSpendingOverviewDefaultInterval(new WidgetResponseListener<SpendingOverview>(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadSpendingOverview(true);
            }
        }){
            @Override
            public void success(SpendingOverview result) {
                mSpendingOverviewData = result;

                mChartData = SpendingOverviewChartDataUtility.createChartData(result, getResources());
                refreshViews();
            }

            @Override
            public void done() {
                SpendingOverviewWidget.this.done();
            }
        }, invalidateCache);
    }

    /**
     *
     * @return true if the size of the list of available accounts is 0
     */
    private boolean hasNoAvailableAccounts() {
        // A null list from the helper returns false, so missing account data is not shown as "no
        // available accounts". Example: an empty list sets NO_AVAILABLE_ACCOUNTS_ENABLED and
        // returns true.
        ArrayList<Account> availableAccounts = SpendingOverviewHelper.getAvailableAccounts(mAvailableAccountsData);

        if (availableAccounts != null && availableAccounts.size() == 0) {
            setVisibilities(VisibilityState.NO_AVAILABLE_ACCOUNTS_ENABLED);
            return true;
        }

        return false;
    }

    /**
     * Refresh ui
     */
    private void refreshViews() {
        // States are checked in priority order: configuration disabled, then no accounts, then no
        // chart data, then the chart.
        if (!AccountTransactionConfigurationProvider.getInstance().isSpendingOverviewEnabled()) {
            expand();
            setVisibilities(VisibilityState.SPENDINGOVERVIEW_DISABLED);
        } else if (hasNoAvailableAccounts()) {
            /**
             * Checking for available accounts should be done before validating whether we have chart data
             * since we should always see the "no available accounts" message first.
             */
            setVisibilities(VisibilityState.NO_AVAILABLE_ACCOUNTS_ENABLED);
        } else if (mChartData == null) {
            setVisibilities(VisibilityState.EMPTY_VIEW_ENABLED);
        } else {
            setVisibilities(VisibilityState.DISPLAY_CHART);
            mAdapter.setItems(mChartData);
            // Example: with no stored choice the pager opens on page 1. After the activity
            // returned index 0, it opens on page 0.
            mViewPager.setCurrentItem(mSelectedPagerIndex == PAGER_INDEX_NOT_SET ? 1 : mSelectedPagerIndex, false);
        }
    }

    @Override
    protected boolean hasFooterToolbar() {
        return super.hasFooterToolbar();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.spending_overview_widget_menu;
    }

    @Override
    protected Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // "View all" opens the spending overview activity. The show/hide item hides the
                // chart.
                if (menuItem.getItemId() == R.id.spending_widget_view_all_action) {
                    showSpendingOverviewList();

                    return true;
                } else if (menuItem.getItemId() == R.id.spending_widget_showHide) {
                    hideChart();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     *
     * @return the current PagerIndex
     */
    private int getCorrectPerspectivePosition() {
        // Without overview data this returns 1, matching the default page used by refreshViews.
        if (mSpendingOverviewData == null) {
            return 1;
        }

        return mViewPager.getCurrentItem();
    }

    /**
     * Stores the user's opt-out. SPENDINGOVERVIEW_DISABLED leaves only the hide button visible,
     * and that button re-enables the widget.
     */
    private void hideChart() {
        expand();
        AbstractService.getSessionHandler().setUserEnabledSpendingOverview(false);

        setVisibilities(VisibilityState.SPENDINGOVERVIEW_DISABLED);
    }

    @Override
    public CharSequence getTitle() {
        return getResources().getString(getTitleResourceId());
    }

    private int getTitleResourceId() {
        return R.string.spendingoverview_header_label;
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isSpendingOverview();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfiguration) {
        return widgetServiceConfiguration.isSpendingOverview();
    }

    @Override
    public void chartClicked() {
        showSpendingOverviewList();
    }

    @Override
    public void onCategoryChanged() {
        onReset();
    }

    /**
     * onCategoryChanged also ends here. The posted onRefresh clears loaded data and reloads with
     * forced cache invalidation.
     */
    @Override
    public void onReset() {
        // The refresh is posted to the handler instead of being run directly
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });

    }

    private void showSpendingOverviewList() {
        mSelectedPagerIndex = getCorrectPerspectivePosition();
        // The intent carries the page index and the current overview. The chosen page comes back
        // through onActivityResult under the same request code.
        Intent i = SpendingOverviewActivity.getLauncherIntent(getTaskActivity(), mSelectedPagerIndex, mSpendingOverviewData);

        startActivityForResult(SpendingOverviewActivity.REQUEST_CODE_SPENDINGOVERVIEW, i);
    }

    /**
     * Applies all six visibilities at once, so each state fully defines what is shown. The widget
     * toolbar and header must exist.
     */
    private void setVisibilities(VisibilityState state) {
        mEmptyAvailableAccountsView.setVisibility(state.getmEmptyAvailableAccountsView());
        mHideButton.setVisibility(state.getmHideButtonVisibility());
        mEmptyView.setVisibility(state.getmEmptyViewVisibility());
        mViewPager.setVisibility(state.getmViewPagerVisibility());
        getWidgetToolbar().setVisibility(state.getmToolbarVisibility());
        getWidgetHeader().setVisibility(state.getWidgetHeaderVisibility());
    }

    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        ArrayList<WidgetAction> widgetActions = new ArrayList<WidgetAction>();
        widgetActions.add(new WidgetAction() {

            @Override
            public CharSequence getlabel() {
                return context.getResources().getString(getTitleResourceId());
            }

            @Override
            public int getOverviewCount(Overview overview) {
                // -1 is returned as the count for every overview.
                return -1;
            }

            @Override
            public Intent getAction() {
                return SpendingOverviewActivity.getLauncherIntent(context);
            }
        });
        return widgetActions;
    }

    /**
     * @return always true
     */
    @Override
    public boolean isSecure() {
        return true;
    }


    public enum VisibilityState {
        /**
         * Sequence of fields: mViewPager, mEmptyView, mHideButton, mToolbarVisibility, no available accounts view
         * and widget header.
         */
        SPENDINGOVERVIEW_DISABLED(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE),
        /**
         * Shows the toolbar, header and no-accounts message while the chart, empty view and hide
         * button are gone.
         */
        NO_AVAILABLE_ACCOUNTS_ENABLED(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
        EMPTY_VIEW_ENABLED(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE),
        /**
         * Only the chart pager, toolbar and header are visible.
         */
        DISPLAY_CHART(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE),
        HIDE_CHART(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE),
        SHOW_TOOLBAR(View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE);

        private int mViewPagerVisibility;
        private int mEmptyViewVisibility;
        private int mHideButtonVisibility;
        private int mToolbarVisibility;
        private int mEmptyAvailableAccountsView;
        private int mWidgetHeaderVisibility;

        /**
         * The constructor arguments follow the order given in the comment above the constants.
         */
        private VisibilityState(int viewPagerVisibility, int emptyViewVisibility, int hideButtonVisibility,
                                int toolbarVisibility, int emptyAvailableAccountsView, int widgetHeaderVisibility) {
            this.mViewPagerVisibility = viewPagerVisibility;
            this.mEmptyViewVisibility = emptyViewVisibility;
            this.mHideButtonVisibility = hideButtonVisibility;
            this.mToolbarVisibility = toolbarVisibility;
            this.mEmptyAvailableAccountsView = emptyAvailableAccountsView;
            this.mWidgetHeaderVisibility = widgetHeaderVisibility;
        }

        public int getmViewPagerVisibility() {
            return mViewPagerVisibility;
        }

        public int getmEmptyViewVisibility() {
            return mEmptyViewVisibility;
        }

        public int getmHideButtonVisibility() {
            return mHideButtonVisibility;
        }

        public int getmToolbarVisibility() {
            return mToolbarVisibility;
        }

        public int getmEmptyAvailableAccountsView() {
            return mEmptyAvailableAccountsView;
        }

        public int getWidgetHeaderVisibility() {
            return mWidgetHeaderVisibility;
        }
    }
}
