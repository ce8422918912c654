/*
 * Shows a custody summary header (intraday change, available balance, market value) above a list
 * of deposits, all fetched through CustodyService. The first load runs behind a progress
 * indicator, and its success handler creates a ServerPoller, notifies OnCustodyOverviewCacheReset
 * listeners and then starts the poller. The fetched data reaches the screen through
 * custodyOverviewCacheReset, which this fragment also implements: it refetches and fills the
 * header and adapter. Each poll tick only resets the service cache, and pull-to-refresh drops the
 * poller and repeats the first load with the cache cleared. onResume and onPause resume and
 * suspend the poller once one exists.
 */
package dk.daldelia.android.investment.custody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.integration.CustodyService;
import dk.daldelia.android.investment.integration.ServerPoller;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyOverviewModel;
import dk.daldelia.android.investment.ui.InvestmentRecyclerListItemDecoration;

/**
 * Custody overview fragment class.<p>
 * 
 * The Custody overview fragment class display the custody
 * info header and custody fund list
 */
public class CustodyOverviewFragment extends AbstractTaskFragment implements ServerPoller.Callback,
        CustodyService.OnCustodyOverviewCacheReset {

    /**
     * Passed both to the ServerPoller constructor and as the delay of the poller's first run.
     */
    private static final int POLLER_DELAY = 15000;
    /**
     * Last overview shown; it outlives view recreation, so onActivityCreated can repaint the
     * header without a new request.
     */
    private CustodyOverviewModel mCustodyOverviewModel;
    /**
     * Created once per fragment instance; a null value is what marks the first onActivityCreated
     * and triggers the initial load.
     */
    private CustodyAdapter mAdapter;
    /**
     * Null until a first load succeeds, and set back to null by pull-to-refresh and onDestroy;
     * reloadCustodyData does nothing while it is null.
     */
    private ServerPoller mPoller;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    static CustodyOverviewFragment newInstance() {
        return new CustodyOverviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custody_overview_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no poller no successful load has happened yet; a load already in flight is
                // not started twice because getCustodyOverview ignores the call while running.
                if (mPoller != null) {
                    mPoller.suspend();
                    mPoller = null;
                }
                getCustodyOverview(true);
                // The spinner is cleared at once because getCustodyOverview shows its own progress
                // indicator and keeps swipe disabled until its request is done.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        RecyclerView recyclerView = findViewById(R.id.investment_custodies_list);
        // Init adapter and load data on first creation
        if (mAdapter == null) {
            mAdapter = createCustodyAdapter();
            // Passes false, so the first load does not ask the service to clear its cache, unlike
            // a pull-to-refresh.
            getCustodyOverview(false);
        }

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new InvestmentRecyclerListItemDecoration(getContext(), InvestmentRecyclerListItemDecoration.VERTICAL_LIST));
        TextSwitcherHelper.setupChangeView(findViewById(R.id.investment_custodies_change), 60);

        // Restore previously loaded overview
        if (mCustodyOverviewModel != null) {
            setCustodyOverview(mCustodyOverviewModel);
        }
        // Paired with the unregister in onDestroy, not onDestroyView, so the registration spans
        // view recreations of the same instance.
        CustodyService.registerOnCustodyOverviewResetListener(this);
    }

    private CustodyAdapter createCustodyAdapter() {
        return new CustodyAdapter(new CustodyAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CustodyDetailsModel custodyDetailsModel) {
                startActivity(CustodyActivity.getLauncherIntent(getActivity(), custodyDetailsModel));
            }
        });
    }

    /**
     * Resumes polling only after a successful load has created a poller; before that, nothing
     * polls.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPoller != null) {
            mPoller.run();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPoller != null) {
            mPoller.suspend();
        }
    }

    /**
     * Clearing the poller makes the null checks in reloadCustodyData and its done callback skip it
     * for any response still in flight.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPoller = null;
        CustodyService.unregisterOnCustodyOverviewResetListener(this);
    }

    /**
     * The status is ignored; each tick only asks CustodyService to reset its overview cache, and
     * fetching happens in custodyOverviewCacheReset.
     */
    @Override
    public void pollback(int status) {
        CustodyService.resetCustodyOverviewCache();
    }

    @Override
    public void custodyOverviewCacheReset() {
        reloadCustodyData();
    }

    /**
     * Quiet refetch: no progress indicator, no cache clearing, and errors leave the current
     * display unchanged. It returns early when no first load has succeeded yet or while the poller
     * reports it is running; done then tells the poller the cycle is over.
     */
    private void reloadCustodyData() {
        if (mPoller == null || mPoller.isRunning())
            return;

        CustodyService.getCustodyOverview(new AbstractResponseListener<CustodyOverviewModel>(this) {
            @Override
            public void success(CustodyOverviewModel result) {
                onCustodyDataLoaded(result);
            }

            @Override
            public void error(NetworkError error, CustodyOverviewModel result) {
            }

            @Override
            public void done() {
                // Checked again because a refresh or onDestroy may have dropped the poller while
                // this request was pending.
                if (mPoller != null)
                    mPoller.done();
            }
        }, false);
    }

    /**
     * Foreground load used for the first display and for pull-to-refresh. The isRunning guard
     * drops a call while another is active. Success does not draw anything itself; it relies on
     * the listener notification to reach reloadCustodyData.
     */
    private void getCustodyOverview(final boolean clearCache) {
        if (isRunning()) return;

        // Disabled so no further refresh gesture starts during the load; done turns it back on for
        // both success and failure.
        mSwipeRefreshLayout.setEnabled(false);
        runAndShowProgressIndicator();
        CustodyService.getCustodyOverview(new AbstractResponseListener<CustodyOverviewModel>(this) {
            @Override
            public void done() {
                stopAndHideProgressIndicator();
                mSwipeRefreshLayout.setEnabled(true);
            }

            @Override
            public void success(CustodyOverviewModel result) {
                // The poller is created before the notification so reloadCustodyData passes its
                // null check, and it is started only after the notification, so it is not yet
                // running when that check is made.
                mPoller = new ServerPoller(CustodyOverviewFragment.this, POLLER_DELAY);
                // Tell the world our cache has been filled
                GenericListener.notify(new GenericListener.Visitor<CustodyService.OnCustodyOverviewCacheReset>() {
                    @Override
                    public void visit(CustodyService.OnCustodyOverviewCacheReset listener) {
                        listener.custodyOverviewCacheReset();
                    }
                }, CustodyService.OnCustodyOverviewCacheReset.class);

                // Schedules the first poll after POLLER_DELAY; later ticks arrive through
                // pollback.
                mPoller.run(POLLER_DELAY);
            }
        }, clearCache);
    }

    /**
     * A null result is ignored, keeping the previous header and list; otherwise the header is set
     * first, then the adapter receives the deposits.
     */
    private void onCustodyDataLoaded(CustodyOverviewModel result) {
        if (result == null) return;

        setCustodyOverview(result);
        mAdapter.setCustodyDetailsModels(result.getDeposits());
    }

    /**
     * Stores the model so onActivityCreated can repaint it later, then makes the header and list
     * header visible.
     */
    private void setCustodyOverview(CustodyOverviewModel custodyOverviewModel) {
        if (custodyOverviewModel == null) return;

        findViewById(R.id.investment_custodies_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.investment_custodies_list_header).setVisibility(View.VISIBLE);

        mCustodyOverviewModel = custodyOverviewModel;

        // Setup custody views.
        TextSwitcher textSwitcher = findViewById(R.id.investment_custodies_change);
        // Both the change and its factor must be present; otherwise the switcher keeps its
        // previous text and color.
        if (custodyOverviewModel.getIntradayChange() != null && custodyOverviewModel.getIntradayChange().getFactor() != null) {
            // A factor of zero or below is shown as localized, since a negative value carries its
            // own sign; a positive factor gets a leading "+". The color is chosen from the same
            // raw factor.
            if (custodyOverviewModel.getIntradayChange().getFactor().getFactor() <= 0)
                textSwitcher.setText(custodyOverviewModel.getIntradayChange().getFactor().getLocalizedWithPercent());
            else
                textSwitcher.setText("+" + custodyOverviewModel.getIntradayChange().getFactor().getLocalizedWithPercent());

            ColorHelper.setTextColor(getActivity(), textSwitcher, custodyOverviewModel.getIntradayChange().getFactor().getFactor());
        }

        TextView textView = findViewById(R.id.investment_custodies_available);
        // A missing balance or total value leaves that field's previous text in place.
        if (custodyOverviewModel.getAvailableBalance() != null)
            textView.setText(custodyOverviewModel.getAvailableBalance().getLocalizedValueWithCurrency());

        textView = findViewById(R.id.investment_custodies_marketvalue);
        if (custodyOverviewModel.getTotalValue() != null)
            textView.setText(custodyOverviewModel.getTotalValue().getLocalizedValueWithCurrency());
    }
}
