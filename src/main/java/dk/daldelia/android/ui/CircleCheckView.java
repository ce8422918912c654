/*
 * Draws a circle outline with either an animated check mark or an animated cross, chosen by the
 * status flag. Each onDraw measures the time since systemTimeAtStart, works out how far each
 * stroke has got, and, while less than a second has passed, posts an invalidate 6 ms later, so
 * frames keep coming until the animation ends. The start field also acts as a mode switch: 0
 * starts timing on the next draw, -1 shows the finished mark, and Long.MAX_VALUE keeps the strokes
 * collapsed to their start points.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import dk.daldelia.android.R;

public class CircleCheckView extends AppCompatImageView {
    private static final float DEFAULT_CIRCLEVIEW_STROCKE_WIDTH = 3;
    private static final float DEFAULT_CIRCLEVIEW_KISS_FACTOR = 2.5f;

    /**
     * Times in milliseconds: each cross stroke takes 200, the first starting at 100 and the second
     * at 500 after the start.
     */
    private static final float CROSS_LINE_ANIMATION_DURATION = 200;
    private static final float CROSS_LINE_FIRST_ANIMATION_START_OFFSET = 100;
    private static final float CROSS_LINE_SECOND_ANIMATION_START_OFFSET = CROSS_LINE_FIRST_ANIMATION_START_OFFSET + 400;
    private static final int ANIMATION_TIME = 1000;
    /**
     * A delay in milliseconds between frames, not a count of frames per second.
     */
    private static final int FRAME_RATE = 6;

    private final int maginToStroke = 1;
    private float strokeWidth;
    private Paint paint = new Paint();
    private Path path = new Path();

    private float marginCircle;
    private int colorIdBase;
    private int colorIdAccept;

    private int colorIdRejected;
    private long systemTimeAtStart = 0;
    /**
     * Read only in onDraw: true draws the check, false the cross.
     */
    private boolean ok;
    private Handler handler;
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    public CircleCheckView(Context context) {
        this(context, null);
    }

    /**
     * The handler for animation frames is created in the three-argument constructor.
     */
    public CircleCheckView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circleViewStyle);
    }

    public CircleCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A Handler made with no looper binds to the constructing thread's looper, normally the UI
        // thread, where the frame invalidates run.
        handler = new Handler();

        final float density = getResources().getDisplayMetrics().density;

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleView, defStyle, 0);

        colorIdBase = typedArray.getInt(R.styleable.CircleView_stroke_color, getResources().getColor(R.color.textColorPrimary));
        colorIdAccept = Color.BLACK;
        colorIdRejected = Color.GRAY;
        strokeWidth = typedArray.getDimension(R.styleable.CircleView_stroke_width, DEFAULT_CIRCLEVIEW_STROCKE_WIDTH * density);

        // Because -1 is never replaced by a real time, timePassed equals the whole clock value, so
        // every stroke is complete and no frames are scheduled; MAX_VALUE instead makes timePassed
        // negative.
        if (typedArray.getBoolean(R.styleable.CircleView_show_check, true)) {
            systemTimeAtStart = -1;
        } else {
            systemTimeAtStart = Long.MAX_VALUE;
        }

        paint.setColor(colorIdAccept);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        typedArray.recycle();

        // Inset from the view edge: half the stroke plus 2.5 dp. At density 2 with the default 3
        // dp stroke this is 3 + 5 = 8 px.
        marginCircle = strokeWidth / 2 + (DEFAULT_CIRCLEVIEW_KISS_FACTOR * density);
    }

    /**
     * Does not redraw; set it before startAnimation or another invalidate for it to show.
     */
    public void setStatusOk(boolean ok){
        this.ok = ok;
    }

    /**
     * Zero tells the next onDraw to record the current time as the start.
     */
    public void startAnimation(){
        systemTimeAtStart = 0;
        invalidate();
    }

    /**
     * Makes elapsed time negative, so each stroke collapses to its start point and no more frames
     * are posted.
     */
    public void reset(){
        systemTimeAtStart = Long.MAX_VALUE;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (systemTimeAtStart == 0){
            systemTimeAtStart = System.currentTimeMillis();
        }

        long timePassed = System.currentTimeMillis() - systemTimeAtStart;

        // Integer halving of the height: height 100 with an 8 px margin gives 50 - 8 - 1 = 41.
        float radiusCircle = getHeight() / 2 - marginCircle - 1;

        if (!ok){
            // The cross is inset a quarter of the height: the first stroke runs from (h/4, h/4)
            // toward (w - h/4, 3h/4).
            float progressHW1 = getHeight()/4;
            float progressWW1 = getWidth() - progressHW1;

            float progressHW2 = getHeight() - progressHW1;
            float progressWW2 = getWidth() - progressHW1;

            float startAnimationTime = CROSS_LINE_FIRST_ANIMATION_START_OFFSET;
            // Example: 200 ms after the start, (200 - 100) / 200 = 0.5, so the first stroke is
            // half drawn; getRatioValue clamps values outside 0..1.
            float animationPart = (timePassed - startAnimationTime) / CROSS_LINE_ANIMATION_DURATION;

            float xpp = getRatioValue(progressHW1,progressWW1, animationPart);
            float ypp = getRatioValue(progressHW1,progressHW2, animationPart);

            paint.setColor(colorIdRejected);
            canvas.drawLine(progressHW1, progressHW1, xpp, ypp, paint);

            // The second stroke runs from (h/4, 3h/4) toward (w - h/4, h/4), drawn between 500 and
            // 700 ms.
            if (timePassed > CROSS_LINE_SECOND_ANIMATION_START_OFFSET) {
                startAnimationTime = CROSS_LINE_SECOND_ANIMATION_START_OFFSET;
                animationPart = (timePassed - startAnimationTime) / CROSS_LINE_ANIMATION_DURATION;

                xpp = getRatioValue(progressHW1,progressWW2, animationPart);
                ypp = getRatioValue(progressHW2,progressHW1, animationPart);
                canvas.drawLine(progressHW1, progressHW2, xpp, ypp, paint);
            }
        } else {
            // setup points for animation

            // points are given in a 238 unit wide design and scaled to the view width
            float widthViewFactor = getWidth()/238f;

            // Both x and y scale by the width factor: width 476 gives factor 2, so the first point
            // is (84, 184) plus the margin.
            float progressXPP1 = 42*widthViewFactor + marginCircle;
            float progressYPP1 = 92*widthViewFactor + marginCircle;

            float progressXPP2 = 98*widthViewFactor + marginCircle;
            float progressYPP2 = 184*widthViewFactor + marginCircle;

            float progressXPP3 = 205*widthViewFactor + marginCircle;
            float progressYPP3 = 2*widthViewFactor + marginCircle;

            float startAnimationTime = CROSS_LINE_FIRST_ANIMATION_START_OFFSET;

            // The short stroke takes 150 ms, running from 100 to 250 ms.
            float animationPart = (timePassed - startAnimationTime) / (CROSS_LINE_ANIMATION_DURATION * 0.75f);

            float xpp = getRatioValue(progressXPP1, progressXPP2, animationPart);
            float ypp = getRatioValue(progressYPP1, progressYPP2, animationPart);

            paint.setColor(colorIdAccept);
            canvas.drawLine(progressXPP1, progressYPP1, xpp, ypp, paint);

            // Past 250 ms the short stroke is complete, so xpp and ypp equal the middle point and
            // the long stroke starts there.
            if (timePassed > CROSS_LINE_FIRST_ANIMATION_START_OFFSET * 2.5) {
                startAnimationTime = CROSS_LINE_SECOND_ANIMATION_START_OFFSET;
                // This reduces to (t - 300) / 200, so the long stroke grows from 300 to 500 ms; at
                // 400 ms it is halfway to the third point.
                animationPart = (timePassed - startAnimationTime + CROSS_LINE_ANIMATION_DURATION) / CROSS_LINE_ANIMATION_DURATION;

                float xpp1 = xpp;
                float ypp1 = ypp;
                xpp = getRatioValue(xpp1, progressXPP3, animationPart);
                ypp = getRatioValue(ypp1, progressYPP3, animationPart);
                canvas.drawLine(xpp1, ypp1, xpp, ypp, paint);

                // ugly cutting of marginCircle of circle

                path.moveTo(xpp1 - strokeWidth * 2 ,ypp1);
                path.lineTo(xpp1 + strokeWidth * 2 ,ypp1);
                path.lineTo(xpp + strokeWidth * 2 ,ypp);
                path.lineTo(xpp - strokeWidth * 2 ,ypp);
                path.lineTo(xpp1 - strokeWidth * 2 ,ypp1);
                // DIFFERENCE clipping makes the circle drawn next skip the band around the long stroke,
                // so the outline does not cross it.
                canvas.clipPath(path, Region.Op.DIFFERENCE);
            }
        }

        // The circle is drawn last, after the strokes and any clip set above.
        paint.setColor(colorIdBase);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radiusCircle, paint);

        // Each frame schedules the next, so the loop stops by itself once a second has passed or
        // while time is negative.
        if (timePassed >= 0 && timePassed < ANIMATION_TIME){
            handler.postDelayed(runnable, FRAME_RATE);
        }
    }

    /**
     * Linear interpolation with x clamped to 0..1: getRatioValue(10, 30, 0.25) gives 15.
     */
    private float getRatioValue(float start, float end, float x){
        if (x > 1) return end;
        if (x < 0) return start;

        float diff = (end-start)*x;
        return start + diff;
    }
}
