package dk.daldelia.android.accounttransaction.spendingoverview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import dk.daldelia.android.ui.ViewPagerCustomDuration;
import dk.daldelia.android.util.PhoneUtils;

public class SpendingOverviewChartViewPager extends ViewPagerCustomDuration {

    public SpendingOverviewChartViewPager(Context context) {
        super(context);
    }

    public SpendingOverviewChartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pages are only transformed while dragging or scrolling, so a fake drag reapplies the scale
     * and fade once the chart is visible.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Do a fake drag when the chart becomes visible, has pages and the changed view is activated
        if (visibility == View.VISIBLE &&  this.getAdapter() != null &&
                this.getAdapter().getCount() > 0) {
            if (changedView.isActivated()) {
                doFakeDrag();
            }
        }
    }

    /**
     * Must run after the pager is laid out in a parent, since it changes the existing layout
     * params.
     */
    public void init() {
        ViewGroup.LayoutParams p = getLayoutParams();
        // The chart takes a quarter of the screen height, e.g. 480 px on a 1920 px screen.
        p.height = PhoneUtils.getScreenWidthAndHeight().getHeight() / 4;
        setLayoutParams(p);

        int screenInkMargin = PhoneUtils.getScreenWidthAndHeight().getWidth() / 3;             // Margin spaceBetweenViews
        // A negative margin of a third of the screen width pulls neighbor pages in so they peek at
        // both sides.
        setPageMargin(-screenInkMargin);
        setScrollDurationFactor(4.5);
        // Keeps three pages each side alive so the peeking neighbors stay drawn.
        setOffscreenPageLimit(3);
        setPageTransformer(true, new CustomPageTransformer());
    }

    // Posts a zero-distance fake drag so the pages get transformed again.
    public void doFakeDrag() {

        // Posted so it runs after the current layout pass; beginFakeDrag returns false while a
        // real drag is in progress.
        this.post(new Runnable() {

            @Override
            public void run() {

                if (SpendingOverviewChartViewPager.this.beginFakeDrag()){
                    SpendingOverviewChartViewPager.this.fakeDragBy(0);
                    SpendingOverviewChartViewPager.this.endFakeDrag();
                }

            }

        });

    }

    /**
     * Shrinks and fades the side pages; the center page keeps full size and opacity.
     */
    private class CustomPageTransformer implements ViewPager.PageTransformer {

        // Constants for the transparency.
        private static final float MIN_ALPHA = 0.3f;

        // Constants for the Offset.
        private static final float MIN_SCALE = 0.80f;

        @Override
        public void transformPage(View view, float position) {

            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]

                // Modify the default slide transition to shrink the page as well

                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // E.g. position 0.5 gives scale 0.8, so each margin is 10% of the page's height or
                // width.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;

                if (position < 0) {
                    // Moves the shrunk page back toward the center, less a quarter of the height
                    // shrink.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(0.3f +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - 0.3f));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
