/*
 * Draws a round counter badge, made of a themed background drawable with centred text, onto the
 * canvas it is drawn into. The constructor reads the background, text color, radius and margins
 * from the CounterBatch theme style, and picks a text size from the initial text length. draw asks
 * getBatchRect for the badge bounds, which places the badge at the centre, in a corner with
 * margins, or on a circle around the centre, depending on mGravity. The text is then painted in
 * the middle of those bounds. Alpha, color filter and opacity are forwarded to the background
 * drawable only.
 */
package dk.daldelia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import dk.daldelia.android.R;

public class CounterBatchDrawable extends Drawable {

    /**
     * Compass gravities place the badge on a circle whose radius is half the canvas width, at 45,
     * 135, 225 or 315 degrees from the centre.
     */
    public final static int GRAVITY_SOUTH_EAST = 0;
    public final static int GRAVITY_SOUTH_WEST = 1;
    public final static int GRAVITY_NORTH_WEST = 2;
    public final static int GRAVITY_NORTH_EAST = 3;

    /**
     * Corner gravities place the badge inside a canvas corner, inset by the themed margins.
     */
    public final static int GRAVITY_TOP_LEFT = 4;
    public final static int GRAVITY_TOP_RIGHT = 5;
    public final static int GRAVITY_BOTTOM_LEFT = 6;
    public final static int GRAVITY_BOTTOM_RIGHT = 7;

    public final static int GRAVITY_CENTER = 8;

    private final Drawable mCounterBatch;
    private final TextPaint mBatchTextPaint = new TextPaint();
    /**
     * Never null after construction, because null or empty input is stored as an empty string;
     * setCountText stores its argument as given, and draw skips both null and empty text.
     */
    private CharSequence mCountText;
    private int mGravity;
    private final int mBatchRadius;
    private int mTopBottomMargin;
    private int mLeftRightMargin;

    public CounterBatchDrawable(final Context context) {
        this(context, null);
    }

    public CounterBatchDrawable(final Context context, final CharSequence countText) {
        this(context, countText, GRAVITY_NORTH_WEST);
    }

    public CounterBatchDrawable(final Context context, final CharSequence countText,
                                final int gravity) {
        this.mCountText = TextUtils.isEmpty(countText) ? "" : countText;
        this.mGravity = gravity;
        // With no AttributeSet and no default style attribute, values come from the theme merged
        // with CounterBatchStyle; the array must be recycled once it has been read, as done at the
        // end.
        final TypedArray typedValue = context.getTheme().obtainStyledAttributes(null, R.styleable.CounterBatch, 0, R.style.CounterBatchStyle);
        this.mCounterBatch = typedValue.getDrawable(R.styleable.CounterBatch_batch_background);
        this.mBatchTextPaint.setAntiAlias(true);
        this.mBatchTextPaint.setTextAlign(Paint.Align.CENTER);
        final float scale = context.getResources().getDisplayMetrics().density;
        // The text size is chosen once here from the initial length, in dp scaled by density: on
        // density 2, "7" gets 32 px, "42" gets 24 px, and "123" or empty text gets 20 px;
        // setCountText does not change it.
        switch (mCountText.length()) {
            case 1:
                this.mBatchTextPaint.setTextSize((16 * scale));
                break;

            case 2:
                this.mBatchTextPaint.setTextSize(12 * scale);
                break;

            default:
                this.mBatchTextPaint.setTextSize(10 * scale);
        }
        // A missing text color falls back to 0, which is fully transparent; the dimensions are
        // truncated to whole pixels.
        this.mBatchTextPaint.setColor(typedValue.getColor(R.styleable.CounterBatch_batch_text_color, 0));
        this.mBatchRadius = (int) typedValue.getDimension(R.styleable.CounterBatch_batch_radius, 0);
        this.mTopBottomMargin = (int) typedValue.getDimension(R.styleable.CounterBatch_vertical_margin, 0);
        this.mLeftRightMargin = (int) typedValue.getDimension(R.styleable.CounterBatch_horizontal_margin, 0);
        typedValue.recycle();
    }

    public CharSequence getCountText() {
        return this.mCountText;
    }

    public void setCountText(final CharSequence countText) {
        this.mCountText = countText;
    }

    public int getGravity() {
        return this.mGravity;
    }

    public void setGravity(final int gravity) {
        this.mGravity = gravity;
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        // Empty text draws nothing, not even the background.
        if (TextUtils.isEmpty(this.mCountText)) {
            return;
        }

        final Rect rect = getBatchRect(canvas);
        this.mCounterBatch.setBounds(rect);
        this.mCounterBatch.draw(canvas);

        // ascent is negative and descent is positive, so half their sum is the offset from the
        // baseline to the text's vertical middle; with ascent -30 and descent 8, y is -11 and the
        // baseline lands 11 px below the badge centre, which centres the glyphs.
        final int y = (int) ((mBatchTextPaint.descent() + mBatchTextPaint.ascent()) / 2);
        // Every placement returns a square 2 × radius wide, so left plus radius is its horizontal
        // centre, and Paint.Align.CENTER centres the text on that point.
        final int startX = rect.left + mBatchRadius;
        final int startY = rect.top + mBatchRadius;
        canvas.drawText(mCountText.toString(), startX, startY - y, mBatchTextPaint);
    }

    private Rect getBatchRect(final Canvas canvas) {
        // Any value outside the nine constants falls through to circle placement, where it is
        // treated as north-east.
        switch (mGravity) {
            case GRAVITY_CENTER:
                return getBatchRectByCenter(canvas);
            case GRAVITY_TOP_LEFT:
            case GRAVITY_TOP_RIGHT:
            case GRAVITY_BOTTOM_LEFT:
            case GRAVITY_BOTTOM_RIGHT:
                return getBatchRectCorners(canvas);
            default:
                return getBatchRectByRadius(canvas);
        }
    }

    /**
     * Centres the square on half the canvas width in both axes.
     */
    private Rect getBatchRectByCenter(final Canvas canvas) {
        final int x = canvas.getWidth() / 2 ;
        final int y = canvas.getWidth() / 2 ;
        return new Rect(x - mBatchRadius,
                y - mBatchRadius,
                x + mBatchRadius,
                y + mBatchRadius);
    }

    /**
     * Angles follow screen coordinates, where y grows downward, so 45 degrees points to the lower
     * right. On a 100 px wide canvas px is 50, and at 45 degrees x = y = (int)(50 + 35.36) = 85;
     * the square around that point is then shifted 12 px right and 12 px down.
     */
    private Rect getBatchRectByRadius(final Canvas canvas) {
        final double angle;
        switch (mGravity) {
            case GRAVITY_SOUTH_EAST:
                angle = 45;
                break;
            case GRAVITY_SOUTH_WEST:
                angle = 135;
                break;
            case GRAVITY_NORTH_WEST:
                angle = 225;
                break;
            case GRAVITY_NORTH_EAST:
            default:
                angle = 315;
        }
        final int px = canvas.getWidth() / 2;
        final int py = canvas.getWidth() / 2;
        final int x = (int) (px + px * Math.cos(Math.toRadians(angle)));
        final int y = (int) (py + px * Math.sin(Math.toRadians(angle)));
        return new Rect(x - mBatchRadius + 12,
                y - mBatchRadius + 12,
                x + mBatchRadius + 12,
                y + mBatchRadius + 12);
    }

    /**
     * Called only for the four corner gravities; any other value throws IllegalStateException. On
     * a 200 px wide canvas with radius 10 and both margins 4, TOP_RIGHT gives right 196, left 176,
     * top 4 and bottom 24.
     */
    private Rect getBatchRectCorners(final Canvas canvas) {
        final int width = mBatchRadius * 2;
        final int height = mBatchRadius * 2;
        final int left;
        final int top;
        final int right;
        final int bottom;
        switch (mGravity) {
            case GRAVITY_TOP_LEFT:
                left = 0 + mLeftRightMargin;
                top = 0 + mTopBottomMargin;
                right  = left + width;
                bottom = top + height;
                break;
            case GRAVITY_TOP_RIGHT:
                right = canvas.getWidth() - mLeftRightMargin;
                top = 0 + mTopBottomMargin;
                left  = right - width;
                bottom = top + height;
                break;
            case GRAVITY_BOTTOM_LEFT:
                left = 0 + mLeftRightMargin;
                bottom = canvas.getHeight() - mTopBottomMargin;
                top = bottom - height;
                right  = left + width;
                break;
            case GRAVITY_BOTTOM_RIGHT:
                right = canvas.getWidth() - mLeftRightMargin;
                bottom = canvas.getHeight() - mTopBottomMargin;
                left  = right - width;
                top = bottom - height;
                break;
            default:
                throw new IllegalStateException("gravity not supported by this method");
        }
        return new Rect(left, top, right, bottom);
    }

    /**
     * Alpha and color filter reach only the background drawable; the text paint keeps its own
     * color and alpha.
     */
    @Override
    public void setAlpha(int i) {
        this.mCounterBatch.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.mCounterBatch.setColorFilter(colorFilter);
    }

    /**
     * Opacity is reported from the background drawable alone, so the text is not taken into
     * account.
     */
    @Override
    public int getOpacity() {
        return this.mCounterBatch.getOpacity();
    }
}
