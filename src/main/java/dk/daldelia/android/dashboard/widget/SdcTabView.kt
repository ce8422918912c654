/*
 * Draws a circular image with a CounterBatchDrawable painted over it, whose text setBatchText
 * sets.
 */
package dk.daldelia.android.dashboard.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import dk.daldelia.android.widget.CounterBatchDrawable

class SdcTabView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : SdcCircleImageView(context, attrs, defStyle) {


    private val mBatchDrawable: CounterBatchDrawable = CounterBatchDrawable(context)


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mBatchDrawable.draw(canvas)

    }

    fun setBatchText(batchText: String?) {
        mBatchDrawable.setCountText(batchText)
        // Redraws so the new count text appears, since the drawable is painted in onDraw.
        invalidate()
    }
}
