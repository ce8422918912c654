/*
 * Draws the theme's list divider under each child of a RecyclerView, from 30 dp in from the left
 * edge to the parent's right padding. Children tagged "no_divider" get no line.
 */
package dk.daldelia.android.dashboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

internal class DividerItemDecoration(private val context: Context?) : RecyclerView.ItemDecoration() {
    private val mDivider: Drawable?

    init {
        // Reads android:listDivider from the context's theme once. The resulting drawable may be
        // null if the theme defines none.
        val styledAttributes = context!!.obtainStyledAttributes(ATTRS)
        mDivider = styledAttributes.getDrawable(0)
        styledAttributes.recycle()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = mDivider
        val paddingRight = parent.paddingRight
        val width = parent.width
        val textFromObjectStart = 30
        // Converts 30 dp to pixels with rounding. At density 2.0 this is 30 * 2 + 0.5 = 60.5,
        // which toInt below truncates to 60.
        val left = textFromObjectStart * context!!.resources.displayMetrics.density + 0.5
        val childCount = parent.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                val tag = child.tag

                if (tag != null && tag == "no_divider") {
                    continue
                }

                val params = child.layoutParams as RecyclerView.LayoutParams
                // The divider starts just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                val top = child.bottom + params.bottomMargin
                val bottom = top + divider!!.intrinsicHeight
                divider.setBounds(left.toInt(), top, width - paddingRight, bottom)
                divider.draw(c)
            }
        }
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }

}
