/*
 * Hosts the spending pie charts in a swipeable pager and relays chart events to the owning
 * activity. onAttach stores the activity as the Callback. onActivityCreated then sizes the pager,
 * attaches an adapter starting at DEFAULT_INDEX, and adds a page listener. setChartData,
 * setSelectedPieSliceIndex and that listener all use pager and adapter, so onActivityCreated must
 * have run first. The placeholder, retry and visibility methods switch the inflated layout between
 * chart, placeholder text and retry button.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.ui.charts.ChartData;

public class SpendingOverviewChartFragment extends AbstractTaskFragment implements SpendingOverviewChartAdapter.Callback {

    /**
     * Initial page index handed to the adapter when it is created.
     */
    public static final int DEFAULT_INDEX = 1;
    private SpendingOverviewChartViewPager pager;
    private SpendingOverviewChartAdapter adapter;
    private Callback listener;

    public static SpendingOverviewChartFragment newInstance() {
        SpendingOverviewChartFragment fragment = new SpendingOverviewChartFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater
                .inflate(R.layout.spending_overview_chartholder_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callback, otherwise this cast throws ClassCastException
        // during attach.
        listener = (Callback) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pager = (SpendingOverviewChartViewPager) findViewById(R.id.spending_overview_chartPager);
        // init must come before setAdapter. It sets the height to a quarter of the screen, a
        // negative page margin and the scaling page transformer.
        pager.init();
        // The fragment is passed as the adapter's Callback, so chart clicks come back through
        // chartClicked and on to the activity.
        adapter = new SpendingOverviewChartAdapter(getActivity(), DEFAULT_INDEX, pager, this);
        pager.setAdapter(adapter);

        // Sets up listeners to relay events
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The adapter is updated first; the activity then receives the pager's current
                // item.
                adapter.pageChanged(position);
                listener.chartSwiped(pager.getCurrentItem());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageScrollStateChanged( int state) {
                // Do nothing
            }
        });
    }

    /**
     * Used while no chart data is available: hides the pager and retry button, shows the text, and
     * passes false to enableControls.
     */
    public void showChartPlaceholderText() {
        findViewById(R.id.spending_overview_chartPager).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.spending_overview_chart_placeholder_text)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.spending_overview_chart_retry_button)).setVisibility(View.GONE);
        enableControls(getView(), false, null);
    }

    /**
     * Reverses showChartPlaceholderText and passes true to enableControls.
     */
    public void hideChartPlaceholderText() {
        findViewById(R.id.spending_overview_chartPager).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.spending_overview_chart_placeholder_text)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.spending_overview_chart_retry_button)).setVisibility(View.GONE);
        enableControls(getView(), true, null);
    }

    public void setupRetry() { // If spendingoverview charts fail. The ui is changed via this function.
        ((TextView) findViewById(R.id.spending_overview_chart_placeholder_text)).setText(R.string.spendingoverview_retry_label);
        Button button = (Button) findViewById(R.id.spending_overview_chart_retry_button);
        button.setVisibility(View.VISIBLE);
        // setOnClickListener replaces any earlier listener, so repeated failures do not stack
        // retry handlers.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.chartRetryClicked();
            }
        });
        // Leaves the retry state with the progress indicator hidden and true passed to
        // enableControls.
        hideProgressIndicator();
        enableControls(getView(), true, null);
    }

    public void setChartData(SpendingOverview spendingOverview, int index) {
        // A null result, caused by an unparseable slice colour, reaches the adapter unchanged.
        ChartData[] chartDatas = SpendingOverviewChartDataUtility.createChartData(spendingOverview, getResources());
        adapter.setItems(chartDatas);
        // Passing false jumps to the index without the scroll animation.
        pager.setCurrentItem(index, false);
    }

    public void setSelectedPieSliceIndex(int index) {
        adapter.setSelectedPieSlicePosition(index);
    }

    @Override
    public void chartClicked() {
        listener.chartClicked();
    }

    public void showChartFragment(int visibility) {
        View v = findViewById(R.id.spending_overview_container);
        // Skips the change when no view with this id is found.
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Implemented by the host activity; onAttach depends on it.
     */
    public interface Callback {
        void chartClicked();
        void chartRetryClicked();
        void chartSwiped(int index);
    }
}
