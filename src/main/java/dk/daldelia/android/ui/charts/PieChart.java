/*
 * Draws an animated ring-shaped pie chart. setPieChart stores the slices and computes degrees per
 * unit of value, and onLayout derives the radii from the smaller view side. onDraw draws each
 * slice as a wedge starting at -90 degrees, then covers the middle with a white circle that holds
 * three lines of text. Each slice has a PathCalculator that caches its wedge path and, when its
 * selection changes, animates its radius over 500 ms. While any slice is still animating, onDraw
 * posts a redraw 30 ms later, so frames keep coming until every slice settles.
 */
package dk.daldelia.android.ui.charts;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PieChart extends View {
   private static final int BEZIER_POINT_ON_CIRCLE = 4;

   /**
    * Text sizes in density-independent units; they are multiplied by scale in the constructor and
    * in resizeText.
    */
   private static final int MAIN_TEXTSIZE = 22;
   private static final int SECONDAY_TEXTSIZE = 11;

   /**
    * Ring thickness as a fraction of the smaller view side, e.g. 5% of 300 px gives 15 px.
    */
   private static final float BORDER_RATIO_SIZE = 0.05f;
   /**
    * Milliseconds to wait before the next animation frame is drawn.
    */
   private static final int FRAME_RATE = 30;
   /**
    * Length in milliseconds of one grow or shrink animation of a slice.
    */
   private static final int ANIMATION_TIME = 500;
   private static final int NO_PIESLICE_SELECTED = -1;

   private PointF center = new PointF();
   /**
    * Set in onLayout: a selected slice grows to selectedRadius, an unselected one rests at
    * borderRadius, and the white center circle uses centerRadius.
    */
   private float selectedRadius;
   private float borderRadius;
   private float centerRadius;
   private int borderWidth;

   private PieChartDataSet[] dataSet = null;
   /**
    * pathCalculatorList[i] animates dataSet[i]; setPieChart rebuilds the list whenever it gets a
    * non-null array.
    */
   private PathCalculator[] pathCalculatorList = null;

   private TimeInterpolator interpolator = null;

   private Handler animationHandler = new Handler();

   /**
    * Index whose percentage label replaces the center text; kept in step with the selected
    * PathCalculator.
    */
   private int selectedIndex = NO_PIESLICE_SELECTED;
   // Degrees per unit of data value; 0 while there is nothing to draw
   private double charScale = 0;
   /**
    * Display density, turning dp text sizes into pixels.
    */
   private float scale;
   //
   // Texts
   //
   private String lowerText;
   private String upperText;
   private String centerText;

   private TextPaint mainTextPaint;
   private TextPaint secondayTextPaint;
   /**
    * Center-text paint shrunk to fit the inner circle; it is the same object as mainTextPaint when
    * no shrinking is needed.
    */
   private TextPaint mainTextDownScaledPaint = null;
   private Rect bounds = new Rect();
   // Center Circle
   private Paint innerCirclePaint;

   public PieChart(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Default easing for slice animations; setInterpolator can replace it, and null falls back
      // to linear timing in getRadius.
      interpolator = new AccelerateDecelerateInterpolator();

      scale = getResources().getDisplayMetrics().density;

      mainTextPaint = new TextPaint();
      mainTextPaint.setTextAlign(Paint.Align.CENTER);
      mainTextPaint.setTextSize(MAIN_TEXTSIZE * scale);
      mainTextPaint.setAntiAlias(true);
      mainTextDownScaledPaint = mainTextPaint;

      secondayTextPaint = new TextPaint();
      secondayTextPaint.setTextAlign(Paint.Align.CENTER);
      secondayTextPaint.setTextSize(SECONDAY_TEXTSIZE * scale);
      secondayTextPaint.setAntiAlias(true);

      // Height of a single digit, used to space the text lines in the center
      mainTextPaint.getTextBounds("1", 0, 1, bounds);

      innerCirclePaint = new Paint();
      innerCirclePaint.setColor(Color.parseColor("#FFFFFF"));
      innerCirclePaint.setAntiAlias(true);
      innerCirclePaint.setStrokeWidth(1);
      innerCirclePaint.setStyle(Paint.Style.FILL);
   }

   @Override
   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // The radii and cached paths depend on the size, so they are recomputed only when the layout
      // actually changed.
      if (changed) {
         int width = right - left;
         int height = bottom - top;

         // A 400x300 view gives a 300 px square, borderWidth 15, selectedRadius 150, borderRadius
         // 135 and centerRadius 120, centered at (200,150).
         int logicalDimension = Math.min(width, height);
         borderWidth = (int) (BORDER_RATIO_SIZE * logicalDimension);

         selectedRadius = logicalDimension / 2.0f;
         borderRadius = logicalDimension / 2.0f - borderWidth;
         centerRadius = logicalDimension / 2.0f - borderWidth * 2;
         center.set(width / 2, height / 2);

         // The width available to the center text depends on the new radii, so the text is
         // refitted.
         if (centerText != null) {
            resizeText();
         }

         // Cached wedge paths were built for the old radii; clearing them forces a rebuild on the
         // next draw.
         if (pathCalculatorList != null) {
            for (PathCalculator pathCalculator : pathCalculatorList) {
               pathCalculator.reset();
            }
         }
      }
   }

   /**
    * draw the pie chart
    *
    * @param canvas - the canvas to draw the chart
    */
   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      // Nothing is drawn until setPieChart has received data whose values add up to more than
      // zero.
      if (charScale <= 0 || dataSet == null) {
         return;
      }

      // Accumulates in value units, so charScale times it is the start angle in degrees, beginning
      // at -90. For values 1 and 3, charScale is 90: the first slice starts at -90 and sweeps 90,
      // and the second starts at 0 and sweeps 270.
      double startAngle = -90.0 / charScale;
      // One time stamp shared by all slices keeps their animations in step within a frame.
      long currentTime = System.currentTimeMillis();
      for (int i = 0; i < dataSet.length; i++) {
         float fromAngle = (float) (charScale * startAngle);
         float toAngle = (float) (charScale * dataSet[i].getValue());
         canvas.drawPath(pathCalculatorList[i].getBorderPath(currentTime, fromAngle, toAngle), dataSet[i].getDarkPaint());
         startAngle += dataSet[i].getValue();
      }

      // The white circle hides the inner part of every wedge, leaving a ring.
      canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                        centerRadius, innerCirclePaint);

      // Lines are spaced by the digit height h: the upper baseline sits at center minus h, the
      // main one at center plus h/2, and the lower one at center plus 1.5h.
      canvas.drawText(getUpperText(), canvas.getWidth() / 2, canvas.getHeight() / 2 - bounds.height(), secondayTextPaint);
      canvas.drawText(getText(), canvas.getWidth() / 2, canvas.getHeight() / 2 + bounds.height() / 2, getMainTextPaint());
      canvas.drawText(getLowerText(), canvas.getWidth() / 2, canvas.getHeight() / 2 + (int)(bounds.height()*1.5), secondayTextPaint);

      // Schedule the next frame only while some slice is still animating; one post per draw is
      // enough.
      for (PathCalculator pathCalculator : pathCalculatorList) {
         if (!pathCalculator.isDoneAnimation()) {
            animationHandler.postDelayed(runnable, FRAME_RATE);
            break;
         }
      }
   }

   public void setInterpolator(TimeInterpolator interpolator) {
      this.interpolator = interpolator;
   }

   public String getUpperText() {
      return this.upperText;
   }

   public String getLowerText() {
      return this.lowerText;
   }

   public void setUpperText(String text) {
      upperText = text;
   }

   public void setLowerText(String text) {
      lowerText = text;
   }

   public void setCenterText(String text) {
      centerText = text;
      // Before the first layout centerRadius is still 0, so fitting waits for onLayout.
      if (centerRadius > 1.0f) {
         resizeText();
      }
   }

   /**
    * @param dataSet The configuration data onto which the pie chart is reformed and inited for animation
    */
   public void setPieChart(PieChartDataSet[] dataSet) {
      this.dataSet = dataSet;
      // charScale is cleared first, so a null or all-zero data set leaves an empty chart after the
      // repaint.
      this.charScale = 0;
      invalidateViews();

      if (dataSet == null) return;

      pathCalculatorList = new PathCalculator[dataSet.length];
      // Fresh calculators start unselected, so any earlier selection is dropped.
      selectedIndex = NO_PIESLICE_SELECTED;
      for (int i = 0; i < pathCalculatorList.length; i++) {
         pathCalculatorList[i] = new PathCalculator();
      }

      double integralSum = 0;
      for (PieChartDataSet set : dataSet) {
         integralSum += set.getValue();
      }

      if (integralSum > 0) {
         // E.g. values 2, 3 and 5 sum to 10, giving 36 degrees per unit.
         charScale = 360.0 / integralSum;
      }
   }

   /**
    * @param index The pieslice to be selected or de selected
    * @return the state of the slice after function run (true = selected)
    */
   public boolean invertSelectionAtIndex(int index) {
      boolean isSelected = false;
      // Requires setPieChart to have been given a non-null array first. An index with no slice
      // deselects every slice and returns false, and getText then shows centerText.
      selectedIndex = index;

      for (int i = 0; i < pathCalculatorList.length; i++) {
         if (index == i) {
            isSelected = !pathCalculatorList[i].isSelected();
            if (!isSelected) {
               // Deselecting the current slice clears the index, so the center text returns.
               selectedIndex = NO_PIESLICE_SELECTED;
            }
            pathCalculatorList[i].setSelected(isSelected);
         } else {
            pathCalculatorList[i].setSelected(false);
         }
      }

      invalidateViews();
      return isSelected;
   }

   /**
    * Unselect Pie Pieces
    */
   public void unSelectAll() {
      for (int i = 0; i < pathCalculatorList.length; i++) {
         if (pathCalculatorList[i].isSelected()) {
            pathCalculatorList[i].setSelected(false);
         }
      }

      selectedIndex = NO_PIESLICE_SELECTED;
      invalidateViews();
   }

   /**
    * Match the center content within the center circle of the pie chart
    */
   private void resizeText() {
      Rect bounding = new Rect();
      mainTextPaint.getTextBounds(centerText, 0, centerText.length(), bounding);
      // Available width is the inner diameter less two border widths. With density 2 the size is
      // 44 px; with centerRadius 120 and borderWidth 15, 210 px is available, so text 280 px wide
      // gets size 44*210/280 = 33.
      if (bounding.width() < 2.0f * centerRadius - 2 * borderWidth) {
         mainTextDownScaledPaint = mainTextPaint;
         return;
      }
      mainTextDownScaledPaint = new TextPaint();
      mainTextDownScaledPaint.setTextAlign(Paint.Align.CENTER);
      mainTextDownScaledPaint.setAntiAlias(true);
      mainTextDownScaledPaint.setTextSize(MAIN_TEXTSIZE * scale * (2.0f * centerRadius - 2 * borderWidth) / bounding.width());
   }

   /**
    * @return The center text
    */
   private String getText() {
      if (selectedIndex > NO_PIESLICE_SELECTED && selectedIndex < dataSet.length) {
         return dataSet[selectedIndex].getPercentageLabel();
      }
      return centerText;
   }

   /**
    * @return The paint for the center text; the unscaled one while a slice is selected
    */
   private TextPaint getMainTextPaint() {
      // A selected slice label is drawn at full size; only centerText uses the downscaled paint.
      if (selectedIndex > NO_PIESLICE_SELECTED && selectedIndex < dataSet.length) {
         return mainTextPaint;
      }
      return mainTextDownScaledPaint;
   }

   /**
    * Force Repaint
    */
   private void invalidateViews() {
      if (getParent() instanceof ViewGroup) {
         ((ViewGroup) getParent()).invalidate();
      }
      invalidate();
   }

   //
   // runnables
   //

   /**
    * Redraws the chart for the next animation frame
    */
   private Runnable runnable = new Runnable() {
      public void run() {
         // Each run triggers onDraw, which posts this runnable again while animation continues.
         invalidateViews();
      }
   };

   //
   // Accessibility: The center values
   //

   @Override
   public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
      super.onPopulateAccessibilityEvent(event);
      int eventType = event.getEventType();
      // Besides view selection, accessibility focus also reports the three center texts.
      if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED ||
          eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
         // The reported center text is centerText, even while a slice label is shown.
         event.getText().add(upperText + ".");
         event.getText().add(centerText + ".");
         event.getText().add(lowerText + ".");
      }
   }

   /**
    * Helper class for pie chart piece animation
    */
   private class PathCalculator {
      /**
       * Start of the current animation in milliseconds; setSelected moves it back when the
       * direction reverses midway.
       */
      private long startTime;
      private boolean selected = false;
      /**
       * While false, the border path is rebuilt every frame.
       */
      private boolean doneAnimation = true;
      private Path borderPath = new Path();
      private Path centerPath = new Path();

      public void setSelected(boolean value) {
         if (selected == value) return;
         // Reversing midway: with e ms elapsed, the new start makes the elapsed time 500 - e, so
         // the slice returns from its current radius. E.g. 200 ms into growing, deselecting sets
         // the elapsed time to 300, and getRadius gives delta 0.6 both before and after.
         if (!doneAnimation) {
            long now = System.currentTimeMillis();
            startTime = now - (ANIMATION_TIME - (now - startTime));
         } else {
            startTime = System.currentTimeMillis();
         }
         selected = value;
         // Marks the cached path as stale, so getBorderPath recomputes it.
         doneAnimation = false;
      }

      public boolean isSelected() {
         return selected;
      }

      public boolean isDoneAnimation() {
         return doneAnimation;
      }

      public Path getCenterPath(float startAngle, float angleOffset) {
         if (!centerPath.isEmpty()) return centerPath;

         centerPath = calculateNewPath(centerPath, center, centerRadius, startAngle, angleOffset);

         return centerPath;
      }

      public Path getBorderPath(long currentTime, float startAngle, float angleOffset) {
         // The path is rebuilt when it is empty (new or after reset) or still animating; the given
         // angles are used only on a rebuild.
         if (!borderPath.isEmpty() && doneAnimation) return borderPath;

         borderPath = calculateNewPath(borderPath, center, getRadius(currentTime), startAngle, angleOffset);

         return borderPath;
      }

      /**
       * Called after a layout change, so the next getBorderPath works with the new radii.
       */
      public void reset() {
         borderPath.reset();
         centerPath.reset();
         doneAnimation = true;
      }

      /**
       * @return The radius of the pie chart at the current time in the animation
       */
      private float getRadius(long currentTime) {
         // Assume the animation has finished; only the in-between case clears the flag.
         doneAnimation = true;
         // delta is progress toward borderRadius: 0 gives selectedRadius and 1 gives borderRadius.
         // Selected slices invert it, so they grow over time; e.g. 250 ms after selecting, delta
         // is 1 - 0.5 = 0.5.
         float deltaTime = (float) (currentTime - startTime) / (float) ANIMATION_TIME;
         if (selected) deltaTime = 1.0f - deltaTime;
         if (deltaTime >= 1.0f) {
            return borderRadius;
         } else if (deltaTime <= 0.0f) {
            return selectedRadius;
         }

         doneAnimation = false;
         float alpha = (interpolator != null) ? interpolator.getInterpolation(deltaTime) : deltaTime;
         return getValue(alpha, borderRadius, selectedRadius);
      }

      /**
       * @return A pie slice path from the center out to the arc
       */
      private Path calculateNewPath(Path path, PointF center, float radius, float startAngle, float angleOffset) {
         // Clears the previous frame's wedge before the arc is rebuilt into the same object.
         path.reset();
         path = ArcUtils.createBezierArcDegrees(center,
                                                radius,
                                                startAngle,
                                                angleOffset,
                                                BEZIER_POINT_ON_CIRCLE, true, path);
         // Closing back to the center turns the arc into a wedge.
         path.lineTo(center.x, center.y);
         return path;
      }

      /**
       * @return linear interpolation between x2 (alpha 0) and x1 (alpha 1)
       */
      private float getValue(float alpha, float x1, float x2) {
         float oneMinusAlpha = 1.f - alpha;
         return (x1 * alpha + x2 * oneMinusAlpha);
      }
   }

}
