package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose page scroll animation can be made slower or faster by a factor. ViewPager keeps
 * its Scroller private, so it is replaced by reflection; if that fails the default speed stays.
 */
public class ViewPagerCustomDuration extends ViewPager {

    private ScrollerCustomDuration mScroller;

    public ViewPagerCustomDuration(Context context) {
        super(context);
        replaceScroller();
    }

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    private void replaceScroller() {
        try {
            // Both private fields are looked up before anything is replaced, so a missing one
            // leaves the pager with its own scroller.
            final Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            final Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // sInterpolator is static, hence get(null); reusing it keeps the default easing, so
            // only the duration changes.
            mScroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            Log.w(ViewPagerCustomDuration.class.getSimpleName(), "Cannot replace the pager's scroller", e);
        }
    }

    /**
     * E.g. 2 makes page changes take twice the default time.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        // Null when replacement failed before the new scroller was created; the factor is then
        // ignored.
        if (mScroller != null) {
            mScroller.scrollFactor = scrollFactor;
        }
    }

    private static class ScrollerCustomDuration extends Scroller {
        private double scrollFactor = 1;

        ScrollerCustomDuration(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Only this overload is scaled, and the result is truncated: e.g. 250 ms gives 375 at
            // factor 1.5 and 75 at factor 0.3.
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
        }
    }
}
