/*
 * A NestedScrollView whose scrolling can be switched off: while disabled it neither takes touches
 * away from its children nor accepts a gesture that starts on it, so drags pass through without
 * scrolling.
 */
package dk.daldelia.android.dashboard

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

class DashboardScrollView : NestedScrollView {
    private var mScrollEnabled = true

    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context!!,
        attrs,
        defStyle
    )

    fun setScrollEnabled(scrollEnabled: Boolean) {
        mScrollEnabled = scrollEnabled
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Only the down event is gated. A gesture whose down was accepted keeps scrolling if
        // scrolling is disabled partway through.
        return if (ev.action == MotionEvent.ACTION_DOWN) {
            mScrollEnabled && super.onTouchEvent(ev)
        } else super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return mScrollEnabled && super.onInterceptTouchEvent(ev)
    }
}
