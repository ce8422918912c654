/*
 * Animates a view's layout height between zero and its content height, then leaves the height at
 * wrap_content so later content changes size it normally. expand and collapse choose the start and
 * end heights and share animateHeight. animateHeight keeps at most one running animator per view
 * in a map and cancels the previous one before starting. A view whose parent has no width, or that
 * has no height, gets its end state at once.
 */
package dk.daldelia.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Height animations that open and close a view. A view not yet laid out changes at once.
 */
public class AnimationUtils {
    private static final long DURATION = 300;
    /**
     * Holds the animator running on each view so a new animation can find and cancel it; keys are
     * held weakly.
     */
    private static final Map<View, Animator> RUNNING = new WeakHashMap<>();

    /**
     * Grows the view from no height to its wrap_content height and shows it.
     */
    public static void expand(final View view) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Already open at wrap_content, so there is nothing to do. A view that is visible at a
        // fixed height, such as one partway through a collapse, goes on to animate.
        if (view.getVisibility() == View.VISIBLE && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return;
        }
        final View parent = (View) view.getParent();
        // With no parent, or a parent of zero width, the view cannot be measured yet, so it opens
        // at once.
        if (parent == null || parent.getWidth() == 0) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setVisibility(View.VISIBLE);
            view.requestLayout();
            return;
        }
        // Measuring at the parent's exact width with unlimited height gives the full content
        // height as the target.
        view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // A visible view, for example one at 120px partway through a collapse, starts from its
        // current height; a hidden view starts from 0.
        animateHeight(view, view.getVisibility() == View.VISIBLE ? view.getHeight() : 0, view.getMeasuredHeight(), true);
    }

    /**
     * Shrinks the view to no height and hides it (GONE).
     */
    public static void collapse(final View view) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // A visible view with no height has nothing to shrink.
        if (view.getHeight() == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        animateHeight(view, view.getHeight(), 0, false);
    }

    private static void animateHeight(final View view, int from, int to, final boolean expand) {
        // Cancelling the old animator fires its onAnimationEnd. Because the map entry was removed
        // first, that callback leaves the map alone, but it still resets height and visibility,
        // which the lines below then overwrite.
        final Animator previous = RUNNING.remove(view);
        if (previous != null) {
            previous.cancel();
        }
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = from;
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes only its own entry, so a newer animator stored for the same view is
                // kept.
                if (RUNNING.get(view) == animation) {
                    RUNNING.remove(view);
                }
                // The height goes back to wrap_content even after a collapse; GONE then hides the
                // view, and the next expand starts from 0.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setVisibility(expand ? View.VISIBLE : View.GONE);
                view.requestLayout();
            }
        });
        RUNNING.put(view, animator);
        animator.start();
    }
}
