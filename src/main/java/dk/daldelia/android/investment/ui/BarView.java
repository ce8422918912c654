/*
 * Draws a horizontal bar split in two at the ratio of barLength to maxValue: the filled part in
 * barColor from the left edge, and the rest in barBackgroundColor up to the right edge. Both
 * colors come from the BarView styleable attributes, and setBarValues triggers a redraw.
 */
package dk.daldelia.android.investment.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dk.daldelia.android.investment.R;

public class BarView extends View {

    // Bar and background colors
    private int barColor;
    private int barBackgroundColor;
    /**
     * Reused by every draw, with its color switched between the two parts.
     */
    private Paint paint = null;

    // The common height of the bars
    private static final int BAR_HEIGHT = 10;
    // Bar width is drawn in % to make it sit with various screen sizes
    private double maxValue = 100;
    /**
     * Fill amount in the same units as maxValue; the defaults draw 40 of 100.
     */
    private double barLength = 40;

    public BarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BarView(Context context) {
        this(context, null);
    }

    // Init all our resources in the constructor.
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.paint = new Paint();

        // Load attributes
        final TypedArray set = context.obtainStyledAttributes(
                attrs, R.styleable.BarView, 0 /*defStyleAttr*/, 0 /*defStyleRes*/);

        this.barColor = set.getInteger(R.styleable.BarView_barColor, 0);
        this.barBackgroundColor = set.getInteger(R.styleable.BarView_barBackgroundColor, 0);
        set.recycle();
    }

    /**
     * Does not invalidate, so a new maximum shows at the next redraw, such as the one setBarValues
     * triggers.
     */
    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setBarValues(double barLength) {
        this.barLength = barLength;
        // Negative values are clamped to zero so the filled part never gets a negative width.
        if (this.barLength<0) {
            this.barLength = 0;
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float verticalCenter = canvas.getHeight() / 2.0F;
        float widthOfSingle = (float)canvas.getWidth()/100;
        // The width is divided into hundredths, so the split falls at barLength/maxValue of the
        // width; on a 400 px view with maxValue 100 and barLength 40, each hundredth is 4 px and
        // the fill ends at 160.
        float startOfBackgroundBar = (float)(barLength/maxValue*100.0*widthOfSingle);

        this.paint.setStrokeWidth(0);
        this.paint.setColor(barColor);
        // BAR_HEIGHT/2 is integer division, so the bar spans 5 px above and 5 px below the
        // vertical center.
        canvas.drawRect(0, verticalCenter-BAR_HEIGHT/2, startOfBackgroundBar,
                verticalCenter+BAR_HEIGHT/2, this.paint);
        // Remaining part is drawn in the background color
        this.paint.setColor(barBackgroundColor);
        // Continuing the example, (100-40)/100 gives 0.6 of the width, 240 px, drawn from 160 to
        // 400.
        double backgroundBarWidth = (maxValue-barLength)/maxValue;
        float widthOfBackgroundBar = (float)(backgroundBarWidth*100.0*widthOfSingle);
        canvas.drawRect(startOfBackgroundBar, verticalCenter-BAR_HEIGHT/2, startOfBackgroundBar+ widthOfBackgroundBar,
                verticalCenter+BAR_HEIGHT/2, this.paint);
    }

}
