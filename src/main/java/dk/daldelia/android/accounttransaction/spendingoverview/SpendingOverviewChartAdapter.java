/*
 * Supplies the chart ViewPager with one PieChart per ChartData entry. Each chart is tagged with a
 * prefix plus its pager position, so selection calls find the chart on the current page with
 * findViewWithTag. The tracked position moves through pageChanged, which clears the old page's
 * selection first. Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged
 * rebuilds all pages.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import dk.daldelia.android.ui.charts.ChartData;
import dk.daldelia.android.ui.charts.PieChart;

public class SpendingOverviewChartAdapter extends PagerAdapter
{
    public interface Callback
    {
        void chartClicked();
    }

    private static final String VIEW_TAG_PREFIX = SpendingOverviewChartAdapter.class.getName() + "VIEW_TAG_PREFIX";
    private ChartData[] chartData;
    private Context context;
    private Callback listener;
    private SpendingOverviewChartViewPager viewPager;
    /**
     * Page whose chart receives selection changes; set from the start position and updated in
     * pageChanged.
     */
    private int position = 0;

    public SpendingOverviewChartAdapter(final Context context, final int startPosition, final SpendingOverviewChartViewPager viewPager, final Callback listener)
    {
        this.context = context;
        this.position = startPosition;
        this.listener = listener;
        this.viewPager = viewPager;
    }

    /**
     * The selection is cleared before position changes, so the chart being left, not the new one,
     * is reset.
     */
    public void pageChanged(final int pos)
    {
        clearChartSelection();
        this.position = pos;
    }

    public void setSelectedPieSlicePosition(final int selectedIndex)
    {
        final PieChart chart = (PieChart) viewPager.findViewWithTag(VIEW_TAG_PREFIX + position);
        if (chart != null)
            chart.invertSelectionAtIndex(selectedIndex);
    }

    private void clearChartSelection()
    {
        final PieChart chart = (PieChart) viewPager.findViewWithTag(VIEW_TAG_PREFIX + position);
        if (chart != null)
            chart.unSelectAll();
    }

    /**
     * After the data is replaced, the pager's doFakeDrag is called only while the pager is shown
     * and has at least one page.
     */
    public void setItems(final ChartData[] chartData)
    {
        this.chartData = chartData;
        notifyDataSetChanged();
        if (viewPager.isShown() && getCount() > 0)
            viewPager.doFakeDrag();
    }

    /**
     * The page index wraps with modulo: with 3 charts, position 4 uses entry 1. chartData must be
     * non-null and non-empty, or the modulo divides by zero. getCount returns 0 for null data, so
     * no pages are requested then.
     */
    @Override public Object instantiateItem(final ViewGroup container, final int pos)
    {
        final int index = pos % chartData.length;
        final PieChart chart = new PieChart(context, null);
        chart.setPieChart(chartData[index].getDataSet());
        chart.setUpperText(chartData[index].getIntervalLabel());
        chart.setCenterText(chartData[index].getPerspectiveAmount());
        chart.setLowerText(chartData[index].getPerspectiveLabel());

        chart.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View v)
            {
                // Clicks are forwarded only while chart data is set.
                if (SpendingOverviewChartAdapter.this.chartData != null)
                    SpendingOverviewChartAdapter.this.listener.chartClicked();
            }
        });

        // The tag uses the raw position, not the wrapped index, so it matches the positions passed
        // to pageChanged.
        chart.setTag(VIEW_TAG_PREFIX + pos);
        container.addView(chart);
        return chart;
    }

    @Override public void destroyItem(final ViewGroup container, final int position, final Object object)
    {
        container.removeView((View) object);
    }

    @Override public boolean isViewFromObject(final View view, final Object object)
    {
        return view == object;
    }

    @Override public int getCount()
    {
        return chartData == null ? 0 : chartData.length;
    }

    @Override public int getItemPosition(final Object object)
    {
        return POSITION_NONE;
    }
}
