/*
 * Shows a horizontally scrolling strip of tabs that follows an SdcDomainViewPager and snaps the
 * tab nearest its centre into place. The adapter comes only from the pager adapter's tabAdapter,
 * and item 0 is a spacer, so a tab's position is its pager page + 1. A page change calls
 * setCurrentTab, which records the selection, scrolls, and through tabSelected sets the pager and
 * rescales the visible SdcTab views. When scrolling stops, snapToGrid smooth-scrolls the centred
 * tab to the middle and sets mSnapToGridInProgress, so the next idle state selects that tab
 * instead of snapping again.
 */
package dk.daldelia.android.dashboard.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout

import dk.daldelia.android.dashboard.SdcPagerAdapter

class SdcTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RecyclerView(context, attrs, defStyle), SdcDomainViewPager.AdapterChangedListener {

    private val TAG = SdcTabLayout::class.java.simpleName
    val childWidth: Int
    val childMargin: Int

    /**
     * childHeight subtracts this; it is 0 dp, so it changes nothing.
     */
    private val mChildOffsetHeight: Int
    val childIconOffsetWidth: Int

    val scaleRadius: Int

    private val dividerItemDecoration: RecyclerView.ItemDecoration
    private var mSdcDomainViewPager: SdcDomainViewPager? = null

    /**
     * Adapter position including the leading spacer, so pager page n is stored as n + 1.
     */
    private var mCurrentSelectedPosition: Int = 0
    /**
     * Target of the last snap, selected when that snap's scroll goes idle.
     */
    private var mCurrentSnapToPosition: Int = 0
    private val mDoScale: Boolean
    /**
     * Set when a snap scroll starts and read at the next idle state, which then selects rather
     * than snaps again.
     */
    private var mSnapToGridInProgress: Boolean = false
    private var mBlockSwipe: Boolean = false

    var scaleFactor = 0.35f

    val mScrollListener = object : RecyclerView.OnScrollListener() {
        private val TAG = RecyclerView.OnScrollListener::class.java.simpleName


        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("onScrollStateChanged, newState: [%s], StateIdle [%s], mSnapToGridInProgress [%s]", newState, SCROLL_STATE_IDLE, mSnapToGridInProgress))
            }
            // A drag clears a pending snap, so a tab half-reached when the user grabs the strip is
            // not selected; idle either finishes a snap by selecting its target or starts a new
            // one.
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> mSnapToGridInProgress = false
                RecyclerView.SCROLL_STATE_IDLE -> if (mSnapToGridInProgress) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format("onScrollStateChanged, lets snap"))
                    }
                    mSnapToGridInProgress = false
                    tabSelected(mCurrentSnapToPosition)
                } else {
                    snapToGrid()
                }
                RecyclerView.SCROLL_STATE_SETTLING -> {
                }
                else -> {
                }
            }
        }


        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (!mDoScale) return

            val llm = layoutManager  as LinearLayoutManager

            // Scale it
            val firstVisibleItemPosition = llm.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = llm.findLastVisibleItemPosition()
            // Every visible child must be an SdcTab; only the selected position gets
            // doScale(true).
            for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
                val sdcTab = llm.findViewByPosition(i) as SdcTab
                sdcTab.doScale(mCurrentSelectedPosition == i)
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("onScrolled, first[%s], last[%s]", firstVisibleItemPosition, lastVisibleItemPosition))
            }
        }
    }

    init {

        val displayMetrics = context.resources.displayMetrics
        // dp sizes become pixels by density, e.g. at 3.0 childWidth is 255 px; the margin and
        // height offset are 0.
        childWidth = (85 * displayMetrics.density).toInt()
        childMargin = (0 * displayMetrics.density).toInt()
        mChildOffsetHeight = (0 * displayMetrics.density).toInt()
        childIconOffsetWidth = (10 * displayMetrics.density).toInt()
        scaleRadius = (100 * displayMetrics.density).toInt()
        addOnScrollListener(mScrollListener)

        setLayoutManager(SdcTabLayoutManager(context, orientation = HORIZONTAL, reverseLayout = false))
        dividerItemDecoration = object : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                outRect.left = childMargin
                outRect.right = childMargin
            }
        }
        addItemDecoration(dividerItemDecoration)
        mDoScale = DEFAULT_DO_SCALE
    }

    /**
     * Also called once from setSdcDomainViewPager; a null adapter leaves the current one. Uses
     * super.setAdapter because this class's setAdapter always throws.
     */
    override fun onAdapterChanged(sdcPagerAdapter: SdcPagerAdapter?) {
        sdcPagerAdapter?.let {
            super.setAdapter(it.tabAdapter)
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        throw IllegalArgumentException("SetAdapter can not be called directly. Adapter for this layout is provided via ")
    }

    /**
     * Registers the tab with the nearest AppBarLayout ancestor for offset changes; with none,
     * nothing is registered.
     */
    fun registerTabViewHolder(sdcTab: SdcTab) {
        var parent: ViewParent? = parent
        while (parent != null) {
            if (parent is AppBarLayout) {
                parent.addOnOffsetChangedListener(sdcTab)
                break
            }
            parent = parent.parent
        }
    }

    /**
     * Takes the pager's current adapter right after registering, so tabs appear without waiting
     * for a change event.
     */
    fun setSdcDomainViewPager(sdcDomainViewPager: SdcDomainViewPager?) {
        if (sdcDomainViewPager == null) {
            throw IllegalArgumentException("SdcPagerAdapter cannot be null")
        }
        mSdcDomainViewPager = sdcDomainViewPager
        sdcDomainViewPager.addAdapterChangedListener(this)
        mSdcDomainViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // We need to move one item right, to compensate for the always available first element (left spacing)
                setCurrentTab(position + 1, true)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        onAdapterChanged(sdcDomainViewPager.adapter)
    }

    inner class SdcTabLayoutManager @JvmOverloads constructor(context: Context, orientation: Int = HORIZONTAL, reverseLayout: Boolean = false) : LinearLayoutManager(context, orientation, reverseLayout) {

        private val INVALID_POSITION_OFFSET = Integer.MIN_VALUE
        private val INVALID_POSITION = Integer.MIN_VALUE

        var mPendingScrollPosition: Int = 0

        /**
         * Where a centred tab would start: half the width minus half a tab and a margin, e.g. 540
         * - 127 - 0 = 413 for width 1080 and childWidth 255. With no width yet it returns the
         * sentinel, the only value the shown code checks for.
         */
        private val positionOffset: Int
            get() {
                val maxScroll = pointScaleMax
                if (maxScroll <= 0) {
                    return INVALID_POSITION_OFFSET
                }
                // We need to call scrollTo when SDCTabLayout is in the center and not at 0.
                // Do do this, lets remove half the size of the child.
                return maxScroll - childWidth / 2 - childMargin
            }

        init {
            mPendingScrollPosition = INVALID_POSITION
        }

        /**
         * Does not call super; it keeps the position while the width is unknown and clears it once
         * known, and requestLayout retries it.
         */
        override fun scrollToPosition(position: Int) {
            if (positionOffset == INVALID_POSITION_OFFSET) {
                mPendingScrollPosition = position
            } else {
                mPendingScrollPosition = INVALID_POSITION
            }
        }

        override fun scrollToPositionWithOffset(position: Int, offset: Int) {

            super.scrollToPositionWithOffset(position, offset)
        }


        /**
         * The layout manager reports horizontal scrolling as its orientation allows, while the
         * view itself reports that it can always scroll.
         */
        override fun canScrollHorizontally(): Boolean {
            return super.canScrollHorizontally()
        }

        override fun requestLayout() {
            super.requestLayout()
            if (mPendingScrollPosition != INVALID_POSITION) {
                scrollToPosition(mPendingScrollPosition)
            }
        }
    }

    /**
     * The selection is stored first so tabSelected rescales against the new position.
     */
    fun setCurrentTab(position: Int, tabSelected: Boolean) {
        mCurrentSelectedPosition = position
        scrollToPosition(position)
        if (tabSelected) {
            tabSelected(position)
        }
    }

    fun getCurrentTab(): Int {
        return mCurrentSelectedPosition
    }

    fun setCurrentTab(position: Int) {
        setCurrentTab(position, true)
    }

    fun getTabView(position: Int): View? {
        val llm = layoutManager as LinearLayoutManager
        return llm.findViewByPosition(position)
    }

    /**
     * Get height of child
     */
    val childHeight: Int
        get() = height - paddingTop - paddingBottom - mChildOffsetHeight


    /**
     * The centre moves with the size, so the current tab is applied again, which also re-selects
     * it in the pager.
     */
    protected override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Ensure correct left spacing
        setCurrentTab(mCurrentSelectedPosition)
    }

    /**
     * Does nothing until a pager is set; -1 positions mean nothing is laid out, so the rescale
     * loop is skipped.
     */
    private fun tabSelected(position: Int) {
        if (mSdcDomainViewPager != null) {
            // Compensate for the always available first element (left spacing)
            mSdcDomainViewPager!!.setCurrentItem(position - 1)
            val llm = layoutManager as LinearLayoutManager?
            val firstVisibleItemPosition = llm!!.findFirstVisibleItemPosition()
            val lastVisibleItemPosition = llm.findLastVisibleItemPosition()

            if (lastVisibleItemPosition > -1 && firstVisibleItemPosition > -1) {
                for (i in firstVisibleItemPosition..lastVisibleItemPosition) {
                    val sdcTabView = llm.findViewByPosition(i)
                    (sdcTabView as SdcTab).doScale(mCurrentSelectedPosition == i)
                }
            }
        }
    }

    override fun getLayoutManager(): SdcTabLayoutManager? {
        return super.getLayoutManager() as SdcTabLayoutManager?
    }

    /**
     * Strip centre in pixels, the point tabs snap to.
     */
    val pointScaleMax: Int
        get() = width / 2

    /**
     * Takes the middle visible item, e.g. first 3 and last 7 give 3 + 4 / 2 = 5, moving right past
     * the spacer; the adapter and chosen views must exist, as a null view throws.
     */
    public fun snapToGrid() {
        val llm = layoutManager as LinearLayoutManager

        val centerIndex = llm.findFirstVisibleItemPosition()
        val firstIndex = centerIndex
        val lastIndex = llm.findLastVisibleItemPosition()

        val centerPosition = ((centerIndex + (lastIndex - firstIndex) / 2))

        val viewType = adapter!!.getItemViewType(centerPosition)

        // TYPE_SPACE is the spacing item, skip to the next one
        val newCenterPosition = if (viewType == SdcPagerAdapter.TYPE_SPACE) {
            centerPosition + 1
        } else {
            centerPosition
        }
        val viewToSnapTo = llm.findViewByPosition(newCenterPosition)

        val scrollDiff = getScrollDiff(viewToSnapTo!!)
        var finalPositionToSnapTo = newCenterPosition
        var finalViewToSnapTo = viewToSnapTo
        // With more than three items visible, the next item wins if the current item's distance
        // exceeds the next one's negated distance.
        if (lastIndex- firstIndex > 2) {
            // we have more items we need to check against the next piece, is it more in center than current
            val nextPosition = newCenterPosition +1
            val nextViewToSnapTo = llm.findViewByPosition(nextPosition)
            val nextScrollDiff = getScrollDiff(nextViewToSnapTo!!)
            val newAbs = -nextScrollDiff
            // At width 1000 the centre is 500: tabs centred at 380 and 550 give 120 > 50, so the
            // next wins; at 420 and 590, 80 < 90 and the current stays.
            if (scrollDiff > newAbs) {
                finalPositionToSnapTo = nextPosition
                finalViewToSnapTo = nextViewToSnapTo
            }
        }

        snapToGrid(finalPositionToSnapTo, finalViewToSnapTo)
    }

    /**
     * An item not laid out gives a null view, and nothing happens.
     */
    public fun snapToGrid(childPosition: Int) {
        val llm = layoutManager as LinearLayoutManager
        val view = llm.findViewByPosition(childPosition)
        snapToGrid(childPosition, view)
    }

    public fun snapToGrid(childPosition: Int, viewToSnap: View?) {
        if (mBlockSwipe) {
            return
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format("onScrollStateChanged, childPosition: [%s], viewToSnap [%s]", childPosition, viewToSnap))
        }
        if (viewToSnap != null) {
            // Negated so the scroll brings the tab to the centre: a tab 50 px right of centre
            // gives -50, scrolled by +50. The flag and target are set before scrolling so the idle
            // state ending it selects the target.
            val scrollDiff = -getScrollDiff(viewToSnap)
            mSnapToGridInProgress = true
            mCurrentSnapToPosition = childPosition
            smoothScrollBy(scrollDiff.toInt(), 0)
        }
    }

    /**
     * Positive when the view's centre lies left of the strip's centre; x includes translation.
     */
    private fun getScrollDiff(viewToSnap: View): Float {
        // Calculate the center of this child, based on width
        val viewToSnapCenter = viewToSnap.x + viewToSnap.width / 2
        val maxScroll = pointScaleMax

        return maxScroll - viewToSnapCenter
    }

    /**
     * With swiping blocked, this and onTouchEvent return false, so touches do not scroll the strip
     * or start a snap.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (mBlockSwipe) {
            return false
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (mBlockSwipe) {
            return false
        }
        return super.onTouchEvent(event)
    }

    fun setBlockSwipe(blockSwipe: Boolean) {
        mBlockSwipe = blockSwipe
    }

    /**
     * Claims scrollability both ways even at the ends.
     */
    override fun canScrollHorizontally(direction: Int): Boolean {
        return true
    }

    companion object {
        private const val DEFAULT_DO_SCALE = true
    }
}
