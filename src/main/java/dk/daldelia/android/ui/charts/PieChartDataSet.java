/*
 * Holds one pie slice: its value, its label and a PaintSet that supplies its paints on request.
 */
package dk.daldelia.android.ui.charts;

import android.graphics.Paint;

public class PieChartDataSet {
    private final PaintSet paintSet;
    /**
     * Weight relative to the other slices; PieChart divides 360 degrees by the sum of all values.
     */
    private final float value;
    private final String percentageLabel;

    public PieChartDataSet(float value, String percentageLabel, PaintSet paintSet){
        this.value = value;
        this.percentageLabel = percentageLabel;
        this.paintSet = paintSet;
    }

    public float getValue() {
        return this.value;
    }

    public Paint getDarkPaint() {
        return this.paintSet.getDarkPaint();
    }

    public Paint getLigthPaint() {
        return this.paintSet.getLightPaint();
    }

    public String getPercentageLabel() {
        return this.percentageLabel;
    }

}
