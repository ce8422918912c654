/*
 * Draws a rounded, colored bar whose width is a percentage of the screen width, either set at once
 * or grown by animation. setColor parses a color string into the shared GradientDrawable and makes
 * it the background. Both width paths go through calculateCorrectWidth and add 6 dp before writing
 * the result into the layout params. The view must already have layout params, so width calls
 * belong after it has been inflated into or added to a parent.
 */
package dk.daldelia.android.accounttransaction.spendingoverview.barometer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import dk.daldelia.android.Utils;
import dk.daldelia.android.util.PhoneUtils;

public class SpendingOverviewBarometer extends View {

    /**
     * The running animator; it is set back to null when the animation ends or is cancelled.
     */
    private ValueAnimator anim;
    /**
     * Background reused by every setColor call; its 20 px corner radius is set once in the
     * constructor.
     */
    private GradientDrawable gradientDrawable = new GradientDrawable();

    public SpendingOverviewBarometer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        gradientDrawable.setCornerRadius(20f);
    }

    /**
     * Starts the barometer animation.
     *
     * @param amountPercentage the percentage of how much the barometer will have, relative to the screensize
     */
    public void startAnimation(final int amountPercentage) {
        // Animates an int from 0 to the target width in pixels; for example, 40% of a 1080 px
        // screen gives 432.
        anim = ValueAnimator.ofInt(0, calculateCorrectWidth(amountPercentage));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int finalWidth = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                // Each frame adds the same 6 dp that setBarometerWidth adds, so the animated end
                // width matches the static width.
                layoutParams.width = finalWidth + Utils.dpToPx(6);
                setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(1000);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Transient state keeps adapters from recycling this view while its width is
                // changing.
                setHasTransientState(true);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setHasTransientState(false);
                // Dropping the listeners and the reference releases the animator; a later
                // startAnimation builds a new one.
                animator.removeAllListeners();
                anim = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                setHasTransientState(false);
                animator.removeAllListeners();
                anim = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        anim.start();
    }

    /***
     * Sets the static barometer width.
     *
     * @param amountPercentage the percentage of how much the barometer will have, relative to the screensize.
     */
    public void setBarometerWidth(final int amountPercentage) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = calculateCorrectWidth(amountPercentage) + Utils.dpToPx(6);
        setLayoutParams(layoutParams);
    }

    /**
     * sets the correct background color of the view, given the hex code (String)
     *
     * @param colorFromBackend color string to parse
     */
    public void setColor(String colorFromBackend) {
        // Color.parseColor throws IllegalArgumentException for an unreadable string before the
        // background is touched.
        gradientDrawable.setColor(Color.parseColor(colorFromBackend));
        // setBackground exists only from API 16, so older versions use the deprecated setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(gradientDrawable);
        } else {
            setBackground(gradientDrawable);
        }
    }

    /**
     * Integer math truncates: 33% of a 1080 px width is 35640 / 100 = 356 px. Because the
     * multiplication happens first, percentages above 100 give widths wider than the screen.
     */
    private int calculateCorrectWidth(final int amountPercentage) {
        return (PhoneUtils.getScreenWidthAndHeight().getWidth() * amountPercentage) / 100;
    }
}
