/*
 * A mutable holder for one chart: an array of pie slices plus three text labels. They are set and
 * read back through accessors, and every field stays null until set.
 */
package dk.daldelia.android.ui.charts;

public class ChartData {
    /**
     * The array reference is stored and returned as given, so changes made by the caller to its
     * elements are visible here.
     */
    private PieChartDataSet[] dataSet;
    private String intervalLabel;
    private String perspectiveLabel;
    private String perspectiveAmount;


    public PieChartDataSet[] getDataSet() {
        return dataSet;
    }

    public void setDataSet(PieChartDataSet[] dataSet) {
        this.dataSet = dataSet;
    }
    public String getIntervalLabel() {
        return intervalLabel;
    }

    public void setIntervalLabel(String intervalLabel) {
        this.intervalLabel = intervalLabel;
    }
    public String getPerspectiveLabel() {
        return perspectiveLabel;
    }

    public void setPerspectiveLabel(String perspectiveLabel) {
        this.perspectiveLabel = perspectiveLabel;
    }
    public String getPerspectiveAmount() {
        return perspectiveAmount;
    }

    public void setPerspectiveAmount(String perspectiveAmount) {
        this.perspectiveAmount = perspectiveAmount;
    }
}
