/*
 * Animates a scroll view's scrollY to either the top or the bottom of a taller container, with a
 * duration that grows with the distance still to go. startScrolling builds and starts one
 * ObjectAnimator. While that animator reference is held, even after the animation has finished,
 * further startScrolling calls do nothing, so stopScrolling must run before a new scroll can
 * begin. The animation's start, end and cancel are reported to the optional callback.
 */
package dk.daldelia.android.dashboard.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator

class DropzoneScroller(
    private val mDurationConstant: Int,
    private val mDropzoneScrollView: View,
    private val mDropzoneContainerView: View,
    private val mCallback: Callback?
) {
    private var mObjectAnimator: ObjectAnimator? = null
    fun stopScrolling() {
        if (mObjectAnimator != null) {
            mObjectAnimator!!.cancel()
            mObjectAnimator = null
        }
    }

    fun startScrolling(direction: Int) {
        if (mObjectAnimator != null) {
            return
        }
        smoothScroll(direction)
    }

    private fun smoothScroll(direction: Int) {
        // The full scroll view height, used both as the visible size and as the duration unit.
        val scrollViewHeight = mDropzoneScrollView.height
        // The furthest scrollY the scroll view can reach, namely how much taller the container is
        // than the visible area.
        val dropTarget = mDropzoneContainerView.height - scrollViewHeight
        val finalScroll = if (direction == DIRECTION_FORWARD) dropTarget else 0
        val remainingScroll = if (direction == DIRECTION_BACKWARD) mDropzoneScrollView.scrollY else dropTarget - mDropzoneScrollView.scrollY
        // Example: duration constant 500, view height 400, container 1200 gives 800 as the bottom.
        // Forward from scrollY 200 leaves 600, so the factor is 2.5 and the duration 1250 ms.
        // Backward from 200 leaves 200, so the factor is 1.5 and the duration 750 ms.
        val durationFactor = 1.0f + remainingScroll.toFloat() / scrollViewHeight
        val duration = (mDurationConstant * durationFactor).toInt()
        Log.d(TAG, String.format("smoothScroll, finalScroll: %s, remainingScroll: %s, durationFactor: %s, duration: %s", finalScroll, remainingScroll, durationFactor, duration))
        mObjectAnimator = ObjectAnimator.ofInt(mDropzoneScrollView, "scrollY", finalScroll).setDuration(duration.toLong())
        // A linear interpolator keeps the scroll speed constant instead of easing in and out.
        mObjectAnimator!!.interpolator = LinearInterpolator()
        mObjectAnimator!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                if (mCallback != null) {
                    mCallback.scrolling(true)
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (mCallback != null) {
                    mCallback.scrolling(false)
                }
            }

            // Android calls onAnimationEnd right after onAnimationCancel, so a cancel reports
            // false to the callback twice.
            override fun onAnimationCancel(animation: Animator) {
                if (mCallback != null) {
                    mCallback.scrolling(false)
                }
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        mObjectAnimator!!.start()
    }

    interface Callback {
        fun scrolling(scrolling: Boolean)
    }

    companion object {
        private val TAG = DropzoneScroller::class.java.simpleName
        const val DIRECTION_FORWARD = 1
        const val DIRECTION_BACKWARD = 2
    }
}
