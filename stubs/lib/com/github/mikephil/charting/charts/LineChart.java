/*
 * Stand-in of the MPAndroidChart chart library (3.0 beta API), written from the app's callers
 * (investment/security/SecurityHistoryFragment): only the members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart drawing each data set as a line, with x labels, labels on the enabled y axes, limit
 * lines and a text when there is no data.
 */
public class LineChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    /**
     * The legend is kept for callers but never drawn, whereas the library draws a legend of the
     * data sets unless it is disabled.
     */
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private LineData mData;
    private String mDescription = "";
    private String mNoDataText = "";
    private int mNoDataTextColor = Color.BLACK;
    private boolean mDrawBorders;
    /**
     * Stored but never read: no marker view is drawn, unlike the library, which draws its
     * MarkerView over a highlighted value.
     */
    private boolean mDrawMarkerViews = true;
    private boolean mDrawGridBackground = true;
    private boolean mAutoScaleMinMax;
    private float mPhaseX = 1f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDescription(String description) {
        mDescription = description == null ? "" : description;
    }

    public void setNoDataText(String text) {
        mNoDataText = text == null ? "" : text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDrawMarkerViews(boolean enabled) {
        mDrawMarkerViews = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        mAutoScaleMinMax = enabled;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /**
     * Removes the data, so the no-data text shows.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
    }

    /**
     * Draws the lines from left to right over the given time.
     */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * No touch, drag, zoom or highlight is handled here; the library's chart reacts to these
     * gestures by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setPathEffect(null);
        mPaint.setTextSize(dp(10));
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }

        float yMin = mData.getYMin();
        float yMax = mData.getYMax();
        float yPad = (yMax - yMin) * 0.1f;
        if (yPad == 0) {
            yPad = Math.abs(yMax) * 0.1f + 1f;
        }
        yMin -= yPad;
        yMax += yPad;
        if (!mAutoScaleMinMax && yMin > 0) {
            yMin = 0;
        }
        float xMin = mData.getXMin();
        float xMax = mData.getXMax();

        float textHeight = mPaint.getFontSpacing();
        float left = getPaddingLeft() + (mAxisLeft.isEnabled() ? labelWidth(mAxisLeft, yMin, yMax) : 0);
        float right = getWidth() - getPaddingRight() - (mAxisRight.isEnabled() ? labelWidth(mAxisRight, yMin, yMax) : 0);
        float top = getPaddingTop() + (mXAxis.isEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? textHeight : 0) + dp(4);
        float bottom = getHeight() - getPaddingBottom() - (mXAxis.isEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? textHeight : 0) - dp(4);
        if (right <= left || bottom <= top) {
            return;
        }

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1));
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        drawYAxis(canvas, mAxisLeft, yMin, yMax, left, top, bottom, left, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, yMin, yMax, right, top, bottom, right, Paint.Align.LEFT);
        drawXAxis(canvas, xMin, xMax, left, right, top, bottom);

        // No value texts are drawn at the points, unlike the library, which draws each entry's
        // value when the data set's draw-values flag is on, as it is by default.
        for (ILineDataSet set : mData.getDataSets()) {
            List<Entry> values = set.getValues();
            int count = (int) Math.ceil(values.size() * mPhaseX);
            mPath.reset();
            for (int i = 0; i < count; i++) {
                Entry e = values.get(i);
                float x = toX(e.getX(), xMin, xMax, left, right);
                float y = toY(e.getY(), yMin, yMax, top, bottom);
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setColor(set.getColor());
            canvas.drawPath(mPath, mPaint);
            if (set.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                // Circles are a fixed 3 dp in the line's colour; the data set's circle radius,
                // circle colours and hole are not read, as they are in the library.
                for (int i = 0; i < count; i++) {
                    Entry e = values.get(i);
                    canvas.drawCircle(toX(e.getX(), xMin, xMax, left, right), toY(e.getY(), yMin, yMax, top, bottom), dp(3), mPaint);
                }
            }
        }

        drawLimitLines(canvas, mAxisLeft, yMin, yMax, left, right, top, bottom);
        drawLimitLines(canvas, mAxisRight, yMin, yMax, left, right, top, bottom);

        if (!mDescription.isEmpty()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.BLACK);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, right, bottom - dp(2), mPaint);
        }
    }

    private static float toX(float x, float xMin, float xMax, float left, float right) {
        return xMax == xMin ? (left + right) / 2f : left + (x - xMin) / (xMax - xMin) * (right - left);
    }

    private static float toY(float y, float yMin, float yMax, float top, float bottom) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }

    private String label(AxisBase axis, float value) {
        if (axis.getValueFormatter() != null) {
            return axis.getValueFormatter().getFormattedValue(value, axis);
        }
        return new DecimalFormat("#,##0.##").format(value);
    }

    private float labelWidth(YAxis axis, float yMin, float yMax) {
        return Math.max(mPaint.measureText(label(axis, yMin)), mPaint.measureText(label(axis, yMax))) + dp(8);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float yMin, float yMax, float lineX, float top, float bottom, float textX, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1));
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(lineX, top, lineX, bottom, mPaint);
        }
        // Labels here are spaced evenly from yMin to yMax, count of them including both ends, and
        // no horizontal grid lines are drawn, whereas the library rounds its label interval to
        // tidy values and draws y grid lines by default.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(axis.getTextColor());
        mPaint.setTextAlign(align);
        float offset = align == Paint.Align.LEFT ? dp(4) : -dp(4);
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            canvas.drawText(label(axis, value), textX + offset, toY(value, yMin, yMax, top, bottom) + mPaint.getTextSize() / 3f, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, float xMin, float xMax, float left, float right, float top, float bottom) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        boolean atBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = atBottom ? bottom : top;
        int count = Math.max(2, Math.min(mXAxis.getLabelCount(), (int) ((right - left) / dp(70))));
        mPaint.setStrokeWidth(dp(1));
        for (int i = 0; i < count; i++) {
            float value = xMin + (xMax - xMin) * i / (count - 1);
            float x = toX(value, xMin, xMax, left, right);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(x, top, x, bottom, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == count - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            canvas.drawText(label(mXAxis, value), x, atBottom ? lineY + mPaint.getFontSpacing() : lineY - dp(4), mPaint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(left, lineY, right, lineY, mPaint);
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, float yMin, float yMax, float left, float right, float top, float bottom) {
        for (LimitLine line : axis.getLimitLines()) {
            float y = toY(line.getLimit(), yMin, yMax, top, bottom);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1));
            mPaint.setColor(line.getLineColor());
            mPaint.setPathEffect(line.getDashIntervals() == null ? null : new DashPathEffect(line.getDashIntervals(), line.getDashPhase()));
            mPath.reset();
            mPath.moveTo(left, y);
            mPath.lineTo(right, y);
            canvas.drawPath(mPath, mPaint);
            mPaint.setPathEffect(null);
            if (line.getLabel() != null) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setTextSize(dp(line.getTextSize()));
                boolean above = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
                boolean atLeft = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
                mPaint.setTextAlign(atLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float textY = above ? y - dp(3) : y + mPaint.getTextSize() + dp(1);
                canvas.drawText(line.getLabel(), atLeft ? left + dp(4) : right - dp(4), textY, mPaint);
                mPaint.setTextSize(dp(10));
            }
        }
    }
}
