/*
 * Turns a SpendingOverview into one ChartData per perspective for the pie-chart pager. Each
 * category's slice becomes a PieChartDataSet carrying its percentage, its label and a parsed
 * outer/inner colour pair. A perspective with no categories gets a single full placeholder slice
 * instead, coloured from resources. Interval label, perspective label and rounded amount are
 * copied onto every chart, and one unparseable colour makes the whole call return null rather than
 * a partial array.
 */
package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import dk.daldelia.android.accounttransaction.R;
import dk.daldelia.android.accounttransaction.model.Category;
import dk.daldelia.android.accounttransaction.model.Perspective;
import dk.daldelia.android.accounttransaction.model.PieChart;
import dk.daldelia.android.accounttransaction.model.PieSlice;
import dk.daldelia.android.accounttransaction.model.SpendingOverview;
import dk.daldelia.android.ui.charts.ChartData;
import dk.daldelia.android.ui.charts.PaintSet;
import dk.daldelia.android.ui.charts.PieChartDataSet;

public class SpendingOverviewChartDataUtility {

    public static ChartData[] createChartData(SpendingOverview overview, Resources resources) {
        Perspective[] perspectives = overview.getPerspectives();
        ChartData[] chartDataList = new ChartData[perspectives.length];

        for (int i = 0; i < perspectives.length; i++) {
            PieChart chart = perspectives[i].getPieChart();
            chartDataList[i] = new ChartData();

            Category[] categories = perspectives[i].getCategories();
            // Holds one entry per category, or a single slot when there are none so getNoDataChart
            // can write the placeholder at index 0.
            PieChartDataSet[] dataSet = new PieChartDataSet[categories.length == 0 ? 1 : categories.length];

            if (categories.length == 0) {
                getNoDataChart(chartDataList[i], chart, perspectives[i], dataSet, resources);
            } else {
                for (int j = 0; j < categories.length; j++) {
                    PieSlice slice = categories[j].getPieSlice();

                    try {
                        // Slice colours arrive without a leading '#', so one is prepended for
                        // Color.parseColor; "FF0000" becomes "#FF0000", and an invalid value
                        // throws IllegalArgumentException.
                        int outerColor = Color.parseColor("#"+slice.getOuterColor());
                        int innerColor = Color.parseColor("#"+slice.getInnerColor());

                        // A zero or negative percentage is drawn as 0.5 so the slice keeps a small
                        // nonzero share.
                        dataSet[j] = new PieChartDataSet(slice.getPercentage() <= 0 ? 0.5f : slice.getPercentage(),
                                slice.getPercentageLabel(), new PaintSet(outerColor, innerColor));
                        // The same array is set on each pass; slots after j stay null until later
                        // iterations fill them.
                        chartDataList[i].setDataSet(dataSet);
                    } catch (IllegalArgumentException e) {
                        Log.e("TAG", "Transaction icon color could not be parsed!", e);
                        // Discards every perspective, including those already built; setChartData
                        // hands this null to the adapter.
                        return null;
                    }
                }
            }

            // Runs after both branches, so in the no-data case it repeats values getNoDataChart
            // already set.
            chartDataList[i].setIntervalLabel(chart.getIntervalLabel());
            chartDataList[i].setPerspectiveLabel(chart.getPerspectiveLabel());
            chartDataList[i].setPerspectiveAmount(perspectives[i].getAmount().getRoundedAmountWithCurrencySymbol());

        }

        return chartDataList;
    }

    private static void getNoDataChart(ChartData chartData, PieChart chart, Perspective perspective, PieChartDataSet[] dataSet, Resources resources) {
        chartData.setIntervalLabel(chart.getIntervalLabel());
        chartData.setPerspectiveLabel(chart.getPerspectiveLabel());
        chartData.setPerspectiveAmount(perspective.getAmount().getRoundedAmountWithCurrencySymbol());

        // A 100 percent slice with an empty label fills the whole pie as the placeholder.
        dataSet[0] = new PieChartDataSet(100f, "", new PaintSet(resources.getColor(R.color.spendingChartNoDataOuter),
                resources.getColor(R.color.spendingChartNoDataInner)));
        chartData.setDataSet(dataSet);
    }
}
