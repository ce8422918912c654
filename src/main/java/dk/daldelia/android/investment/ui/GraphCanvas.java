package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dk.daldelia.android.investment.helper.ColorHelper;

/**
 * Draws the bars graph.
 */
public class GraphCanvas
    extends View {

//================================================================================================
// Class Constants
//================================================================================================

    private static final int BAR_HEIGHT = 40;

//================================================================================================
// Attributes
//================================================================================================

    private double maxValue = 100;
    /**
     * Both lengths are at least 1 once setBarValues has run, so a zero or negative value still
     * shows a one-unit sliver.
     */
    private double barLengthPositive;
    private double barLengthNegative;
    private Paint paint = new Paint();

//================================================================================================
// Methods
//================================================================================================

    /**
     * Instantiates a new graph canvas.
     *
     * @param context the context
     */
    public GraphCanvas(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new graph canvas.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public GraphCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the max value.
     *
     * @param maxValue new max value
     */
    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Sets the values to show in the bars.
     * The first value is shown on the left side of the center line,
     * the second value is shown on the right side of the center line.
     * Values that are not above zero are drawn with length 1.
     *
     * @param negative the first value to display
     * @param positive the second value to display
     */
    public void setBarValues(double negative, double positive) {
        // Values at or below zero become 1, so a bar never vanishes or grows the wrong way from
        // the center line.
        barLengthNegative = negative;
        if (negative <= 0) barLengthNegative = 1;
        barLengthPositive = positive;
        if (positive <= 0) barLengthPositive = 1;
        invalidate();
    }

    /**
     * On draw.
     *
     * @param canvas the canvas
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDraw(Canvas canvas) {
        float cx = canvas.getWidth() / 2.0f;
        float cy = canvas.getHeight() / 2.0f;
        double length = barLengthPositive;
        float barTop = cy - BAR_HEIGHT / 2;
        float barBottom = cy + BAR_HEIGHT / 2;
        // Half the width is split into 100 steps, so value == maxValue spans exactly half the
        // view; with width 400 and maxValue 50, a value of 25 is 100 px long.
        float pixelScale = cx / 100.0f;
        // A maxValue of zero gives an infinite length here, so callers set it above zero before
        // drawing.
        float actQty = (float) (barLengthNegative / maxValue * 100.0 * pixelScale);

        // draw bar for the first value
        paint.setStrokeWidth(0);
        // The first value's bar runs left from the center.
        paint.setColor(ColorHelper.getPositiveAmountColor(getContext()));
        canvas.drawRect(cx - actQty, barTop, cx, barBottom, paint);

        // draw bar for the second value
        paint.setColor(ColorHelper.getNegativeAmountColor(getContext()));
        // Same scaling as the first bar, applied to the second value, which is drawn to the right
        // of center.
        length = (float) (length / maxValue * 100.0 * pixelScale);
        canvas.drawRect(cx, barTop, cx + ((float) length), barBottom, paint);

        // draw center line
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);
        // The line is drawn last so it sits on top of both bars where they meet at the center.
        canvas.drawLine(cx, 0, cx, cx + BAR_HEIGHT, paint);
    }

}
