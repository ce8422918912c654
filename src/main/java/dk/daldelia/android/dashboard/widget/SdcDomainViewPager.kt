/*
 * A ViewPager whose touch paging can be switched off and which holds only an SdcPagerAdapter,
 * telling every registered listener each time one is set.
 */
package dk.daldelia.android.dashboard.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import dk.daldelia.android.dashboard.SdcPagerAdapter

class SdcDomainViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var mBlockSwipe = false
    private var mSdcPagerAdapter: SdcPagerAdapter? = null
    val mAdapterChangedListenerList: MutableList<AdapterChangedListener> = ArrayList()

    interface AdapterChangedListener {
        fun onAdapterChanged(sdcPagerAdapter: SdcPagerAdapter?)
    }

    fun addAdapterChangedListener(adapterChangedListener: AdapterChangedListener) {
        mAdapterChangedListenerList.add(adapterChangedListener)
    }

    fun removeAdapterChangedListener(adapterChangedListener: AdapterChangedListener?) {
        mAdapterChangedListenerList.remove(adapterChangedListener)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // With blocking on, both methods return false, so touches reach the children and drags
        // never turn pages. Calls such as setCurrentItem still change the page.
        return if (mBlockSwipe) {
            false
        } else super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (mBlockSwipe) {
            false
        } else super.onTouchEvent(event)
    }

    fun setBlockSwipe(blockSwipe: Boolean) {
        mBlockSwipe = blockSwipe
    }

    /**
     * Narrows the return type, so callers get the SdcPagerAdapter without a cast.
     */
    override fun getAdapter(): SdcPagerAdapter? {
        return mSdcPagerAdapter
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        // Null fails this check too, so the adapter can't be cleared through this method.
        if (adapter !is SdcPagerAdapter) {
            throw IllegalArgumentException("SdcDomainViewPager only accepts SdcPagerAdapter")
        }
        // The superclass is updated first, so listeners see the pager already using the new
        // adapter.
        super.setAdapter(adapter)
        mSdcPagerAdapter = adapter
        for (adapterChangedListener in mAdapterChangedListenerList) {
            adapterChangedListener.onAdapterChanged(adapter)
        }
    }
}
