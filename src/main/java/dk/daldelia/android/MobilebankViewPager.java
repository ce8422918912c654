/*
 * Gates ViewPager touch handling on a single flag. While scrollable is false, both touch hooks
 * return false without calling the superclass, so swipes are neither intercepted from children nor
 * turned into page moves.
 */
package dk.daldelia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off, e.g. while a wizard page waits for valid input.
 */
public class MobilebankViewPager extends ViewPager {

    /**
     * Starts as true, so the pager swipes normally until setScrollable(false) is called.
     */
    private boolean scrollable = true;

    public MobilebankViewPager(Context context) {
        super(context);
    }

    public MobilebankViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
