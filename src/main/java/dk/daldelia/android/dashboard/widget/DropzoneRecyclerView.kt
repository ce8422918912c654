/*
 * Turns a vertical RecyclerView into a drop zone for Android drag and drop. The drag listener
 * installed in onFinishInflate drives everything. On each location update it highlights the child
 * row under the pointer through findDroptarget. When the pointer nears the top or bottom edge it
 * auto-scrolls, and those smooth scrolls run at a fixed speed through the nested layout manager.
 * On a drop the highlighted row's data-id tag goes to the drop listener; when the drag ends,
 * scrolling stops and the parent drag listener is told. The current target is the state shared
 * across these events, and both listeners come from their setters and may stay null.
 */
package dk.daldelia.android.dashboard.widget

import android.content.Context
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.DragEvent
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import dk.daldelia.android.R
import dk.daldelia.android.ui.ResourceUtils
import dk.daldelia.android.ui.dragdrop.DropzoneDragListener
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter

class DropzoneRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle), DropzoneRecyclerAdapter.OnDropTargetViewholderCreatedListener {
    /**
     * Row currently painted active; findDroptarget replaces it, a drop reads it, and neither a
     * drag exit nor a drag end clears it.
     */
    private var mCurrentDropTarget: View? = null
    private val mDropTargets: MutableList<RecyclerView.ViewHolder> = ArrayList()
    /**
     * Resolved once from theme attributes at construction; the same two Drawable instances are
     * assigned to every row that gets highlighted or reset.
     */
    private val mBackgroundInactive: Drawable = ResourceUtils.getDrawableFromAttribute(context, R.attr.backgroundDropzoneInactive)
    private val mBackgroundActive: Drawable = ResourceUtils.getDrawableFromAttribute(context, R.attr.backgroundDropzoneActive)
    private var mParentDragListener: DropzoneDragListener.ParentDragListener? = null
    private var mDropzoneDropListener: DropzoneDropListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        ViewCompat.setNestedScrollingEnabled(this, false)
        // Overrides any layout manager set from XML, so smooth scrolls started by startScrolling
        // use the fixed per-pixel speed defined below.
        layoutManager = SpeedyLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        setOnDragListener { v, dragEvent ->
            Log.d(TAG, String.format("mDropzoneRecyclerView onDrag action: %s", dragEvent.action))
            val action = dragEvent.action
            when (action) {
                DragEvent.ACTION_DRAG_STARTED -> {}
                DragEvent.ACTION_DRAG_LOCATION -> {
                    // The top and bottom tenths act as scroll bands: with a height of 1000 px, y
                    // 950 (above 900) scrolls forward, y 50 (below 100) scrolls backward, and y
                    // 500 stops scrolling.
                    val tenPercentOfList = v.height * 0.1f
                    val scrollArea = v.height - tenPercentOfList
                    Log.d(TAG, String.format("ACTION_DRAG_LOCATION, x: %s,y: %s, scrollRange: %s", dragEvent.x, dragEvent.y, computeVerticalScrollRange()))
                    Log.d(TAG, String.format("ACTION_DRAG_LOCATION, scrollArea: %s", scrollArea))

                    // check if we are currently scrolling,
                    // and only request droptarget update if we are not...
                    if (!layoutManager!!.isSmoothScrolling) {
                        findDroptarget(dragEvent)
                    }
                    if (dragEvent.y > scrollArea) {
                        Log.d(TAG, String.format("ACTION_DRAG_LOCATION, startScrolling forward"))
                        startScrolling(DIRECTION_FORWARD)
                    } else if (dragEvent.y < tenPercentOfList) {
                        Log.d(TAG, String.format("ACTION_DRAG_LOCATION, startScrolling backward"))
                        startScrolling(DIRECTION_BACKWARD)
                    } else {
                        Log.d(TAG, String.format("ACTION_DRAG_LOCATION, stopScrolling"))
                        stopScroll()
                    }
                }
                DragEvent.ACTION_DROP -> {
                    if (mCurrentDropTarget != null) {
                        // Passed on as is, so a row without this tag yields null to the drop
                        // listener.
                        val dataId = mCurrentDropTarget!!.getTag(dk.daldelia.android.dashboard.R.id.DROP_ZONE_DATA_ID)
                        mDropzoneDropListener?.onDrop(dataId)
                    }
                }
                DragEvent.ACTION_DRAG_ENDED -> {
                    Log.d(TAG, String.format("ACTION_DRAG_LOCATION, stopScrolling"))
                    stopScroll()
                    mParentDragListener?.onDragEnded(dragEvent)
                }
                DragEvent.ACTION_DRAG_ENTERED -> {}
                // Only resets the highlight; the reference is kept, so a later location update
                // starts by resetting that same row again.
                DragEvent.ACTION_DRAG_EXITED -> if (mCurrentDropTarget != null) {
                    mCurrentDropTarget!!.background = mBackgroundInactive
                }
            }
            // Returning true for every action, including ACTION_DRAG_STARTED, keeps this view
            // registered for the rest of the drag's events.
            true
        }
    }

    /**
     * Scans the visible children in order, and the first one whose vertical span strictly contains
     * the pointer's y becomes the active target. The edges are exclusive, so a y exactly on a row
     * boundary or in a gap matches nothing and the old highlight stays. Both coordinates are in
     * this view's space, since DragEvent y is relative to the listening view.
     */
    private fun findDroptarget(dragEvent: DragEvent) {
        Log.d(TAG, String.format("findDroptarget start -------------------------, childCount: %s", childCount))
        val childCount = childCount
        if (childCount > 0) {
            var i = 0
            while (true) {
                val vh = getChildAt(i)
                Log.d(TAG, String.format("findDroptarget, dragEvent.getY: %s, VH.y: %s, VH.height: %s, VH.tag: %s", dragEvent.y, vh.y, vh.height, vh.tag))

                //drag event is inside the VH
                if (dragEvent.y > vh.y && dragEvent.y < vh.y + vh.height) {
                    Log.d(TAG, String.format("findDroptarget, target found VH.tag: %s", vh.tag))
                    // When the pointer is still over the same row, that row is reset here and then
                    // set active again just below.
                    if (mCurrentDropTarget != null) {
                        mCurrentDropTarget!!.background = mBackgroundInactive
                    }
                    vh.background = mBackgroundActive
                    mCurrentDropTarget = vh
                    break
                }
                ++i
                if (i >= childCount) {
                    break
                }
            }
        }
        Log.d(TAG, "findDroptarget end -------------------------")
    }

    /**
     * Forward scrolls toward the last adapter position and backward toward 0; with an empty
     * adapter forward does not scroll.
     */
    private fun startScrolling(direction: Int) {
        val scrollPosition = if (direction == DIRECTION_FORWARD) {
            adapter!!.itemCount - 1
        } else {
            0
        }
        if (scrollPosition < 0) {
            return
        }
        // Goes to SpeedyLinearLayoutManager.smoothScrollToPosition. Because this runs on every
        // location update in a scroll band, each call starts a fresh scroller toward the end of
        // the list.
        smoothScrollToPosition(scrollPosition)
    }

    override fun onDropTargetCreated(viewHolder: RecyclerView.ViewHolder) {
        Log.d(TAG, "findDroptarget, viewHolder added")
    }

    fun setParentDragListener(parentDragListener: DropzoneDragListener.ParentDragListener?) {
        mParentDragListener = parentDragListener
    }

    fun setDropzoneDropListener(dropzoneDropListener: DropzoneDropListener?) {
        mDropzoneDropListener = dropzoneDropListener
    }

    // Linear layout manager whose smooth scroll runs at a fixed speed per pixel
    private class SpeedyLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {
        override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
            val linearSmoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {
                override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                    // Lets the scroller ask the layout manager which way the target lies, so it
                    // can scroll toward positions that are not yet laid out.
                    return this@SpeedyLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
                }

                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    // Gives milliseconds per pixel: at 480 dpi this is 300 / 480 = 0.625 ms, so
                    // 1000 px takes about 625 ms whatever the distance to the target.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
                }
            }
            linearSmoothScroller.targetPosition = position
            startSmoothScroll(linearSmoothScroller)
        }

        companion object {
            private const val MILLISECONDS_PER_INCH = 300f
        }
    }

    companion object {
        private val TAG = DropzoneRecyclerView::class.java.simpleName
        private const val DIRECTION_FORWARD = 1
        private const val DIRECTION_BACKWARD = 2
    }
}
