package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener once its content has been scrolled to the end, or is laid out
 * short enough to be seen whole.
 */
public class ObservableScrollView extends ScrollView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener onBottomReachedListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True when the view is laid out and the bottom of its content is visible.
     */
    public boolean isScrolledToEnd() {
        // Only the first child is measured, as a ScrollView holds one; with no child the view
        // counts as at the end once it is laid out.
        final View content = getChildAt(0);
        // E.g. content bottom 1900, bottom padding 20, height 800 and scrollY 1120 give 1920 <=
        // 1920, so the end counts as reached.
        return isLaidOut() && (content == null || content.getBottom() + getPaddingBottom() <= getHeight() + getScrollY());
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
        // Checks at once, so a listener set while already at the end, or on short content, is told
        // without waiting for a scroll.
        checkBottomReached();
    }

    public void unregisterOnBottomReachedListener() {
        onBottomReachedListener = null;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkBottomReached();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        checkBottomReached();
    }

    /**
     * Runs on every scroll change and layout, so the listener is called again each time while the
     * view stays at the end.
     */
    private void checkBottomReached() {
        if (onBottomReachedListener != null && isScrolledToEnd()) {
            onBottomReachedListener.onBottomReached();
        }
    }
}
