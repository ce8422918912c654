/*
 * Supplies the pager's domain fragments and, through the inner TabAdapter, the views of a
 * RecyclerView tab bar; both read the same domain list. That list is padded with the shared
 * EMPTY_DOMAIN at each end, so a tab-bar position is the pager position plus one: getCount drops
 * two entries and getItem adds one to the index. TabAdapter turns the padding entries into
 * transparent spacers, sized so the real tabs sit centred. It turns real entries into clickable,
 * scaled tabs registered with the SdcTabLayout. setDashboardDomains rebuilds the list, and the
 * notifyDataSetChanged override refreshes both the pager and the tab bar.
 */
package dk.daldelia.android.dashboard

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.widget.SdcTab
import dk.daldelia.android.dashboard.widget.SdcTabLayout
import dk.daldelia.android.dashboard.widget.SdcTabView
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter

/**
 * Pager adapter for the dashboard domains, which also provides the adapter for the tab bar.
 * The domain list holds an empty domain at each end for the edge spaces of the tab bar.
 */

class SdcPagerAdapter(
    fm: FragmentManager?,
    dashboardDomains: List<DashboardDomain>?,
    private val mCallback: Callback
) : MobilbankFragmentStatePagerAdapter<DomainFragment>(fm) {

    /**
     * After createDashboardDomains this list always starts and ends with EMPTY_DOMAIN, so its size
     * is at least 2.
     */
    private var mDashboardDomains: ArrayList<DashboardDomain>? = null

    val tabAdapter: TabAdapter

    init {
        createDashboardDomains(dashboardDomains)
        tabAdapter = TabAdapter()
    }

    /**
     * Creates a new list with our [DashboardDomain]
     *
     * @param dashboardDomains the Dashboard domains to add
     */
    private fun createDashboardDomains(dashboardDomains: List<DashboardDomain>?) {
        /*
		 * Add two extra, for the 'fake' tabs,
		 * which are located in the left and right edge in the tab bar.
		 */
        val size = if (dashboardDomains == null) 2 else dashboardDomains.size + 2

        mDashboardDomains = ArrayList(size)

        // Example: domains A, B, C give [EMPTY, A, B, C, EMPTY] with size 5. A null list gives
        // [EMPTY, EMPTY], size 2, and a pager count of 0.
        mDashboardDomains?.add(EMPTY_DOMAIN)
        if (dashboardDomains != null) {
            mDashboardDomains?.addAll(dashboardDomains)
        }
        mDashboardDomains?.add(EMPTY_DOMAIN)
    }

    /**
     * Update the data set
     *
     * @param dashboardDomains the DashboardDomain to be added
     */

    fun setDashboardDomains(dashboardDomains: List<DashboardDomain>?) {
        createDashboardDomains(dashboardDomains)
        // Goes through the override below, so the tab bar is refreshed together with the pager.
        notifyDataSetChanged()
    }

    interface Callback {
        fun onLoginRequested()
    }

    override fun getCount(): Int {
        // Excludes the two edge entries, so 5 entries give 3 pages.
        return if (mDashboardDomains != null) mDashboardDomains!!.size - 2 else 0
    }

    override fun getItem(position: Int): Fragment {
        // Pager position 0 maps to list index 1, the first real domain. Each real domain must
        // carry a domainTab.
        val tab = mDashboardDomains!![position + 1].domainTab
        return tab!!.getDomainFragmentInstance(position)
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        tabAdapter.notifyDataSetChanged()
    }

    /**
     * RecyclerView.Adapter for displaying tabs in the tab bar.
     *
     * @see TabViewHolder
     */
    inner class TabAdapter : RecyclerView.Adapter<TabViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            // Entries equal to EMPTY_DOMAIN become spacers, and every other entry becomes a tab.
            return if (mDashboardDomains!![position] == EMPTY_DOMAIN) {
                TYPE_SPACE
            } else {
                TYPE_TAB
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
            // The parent must be an SdcTabLayout, which supplies the tab sizes and scaling values,
            // and the inflated item must be an SdcTab.
            val layout = parent as SdcTabLayout
            val itemView = LayoutInflater.from(parent
                .getContext()).inflate(R.layout.tabitem_layout, parent, false)
            val sdcTab = itemView as SdcTab
            val sdcTabIcon = sdcTab.findViewById<View>(R.id.tabIcon) as ImageView
            val params = sdcTab.layoutParams as RecyclerView.LayoutParams
            params.height = layout.childHeight
            when (viewType) {
                TYPE_SPACE -> {
                    /*
					 * Instead of having fixed spaces (left and right edge),
					 * a transparent layout_width is set, so an approximate half of the space is visible.
					 */
                    val totalTabsWidth = layout.childWidth + layout.childMargin * 2
                    // itemCount includes both spacers, so itemCount - 2 is the number of real
                    // tabs. Example: with childWidth 100, childMargin 10, 3 tabs and a layout
                    // width of 600, totalTabsWidth is 120 and spacing is 120 * 3 + 20 = 380. Each
                    // spacer is then (600 - 380) / 2 = 110 px wide.
                    val leftAndRightSpacing = totalTabsWidth * (itemCount - 2) + layout.childMargin * 2 * 1
                    params.width = (layout.width - leftAndRightSpacing) / 2
                    //hide tab elements
                    sdcTabIcon.visibility = View.GONE
                    sdcTab.findViewById<View>(R.id.tabTitle).visibility = View.GONE
                    //set transparent background of tab
                    sdcTab.setBackgroundColor(Color.TRANSPARENT)
                    sdcTab.findViewById<View>(R.id.footer).setBackgroundColor(Color.TRANSPARENT)
                    sdcTab
                }
                TYPE_TAB -> {
                    // Real tabs get a fixed width of childWidth.
                    params.width = layout.childWidth
                    //set icon color
                    sdcTabIcon.setColorFilter(
                        ContextCompat.getColor(
                            MobilebankApplication.getMobilbankApplication(),
                            R.color.menuForegroundColor
                        )
                    )
                    //apply layer elevation
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        sdcTabIcon.elevation = 6f
                    }
                    //check if we may navigate
                    if (!MobilebankApplication.isLoggedIn()) {
                        //request login on icon click
                        sdcTabIcon.setOnClickListener { mCallback.onLoginRequested() }
                    }
                    //scale icon size to the tab width
                    val height =
                        (params.width.toFloat() - layout.childIconOffsetWidth) / (100 * (1 + layout.scaleFactor)) * 100
                    // The formula reduces to (tab width - childIconOffsetWidth) / (1 +
                    // scaleFactor), and toInt truncates the result. Example: width 100, offset 20
                    // and scaleFactor 0.6 give 80 / 1.6 = 50 px for both sides.
                    val imageHeight = height.toInt()
                    val layoutParams = sdcTabIcon.layoutParams
                    layoutParams.width = imageHeight
                    layoutParams.height = imageHeight

                    // Selects by the position stored on the SdcTab at bind time, so a recycled
                    // view always reports the position it was last bound to.
                    sdcTab.setOnClickListener { v -> layout.setCurrentTab((v as SdcTab).adapterPosition) }
                    sdcTab.setScalingParameters(
                        SdcTab.ScalingParameters(
                            layout.pointScaleMax,
                            layout.scaleRadius,
                            layout.scaleFactor
                        )
                    )
                    // Registration happens once per created tab view; spacers are never
                    // registered.
                    layout.registerTabViewHolder(sdcTab)
                    sdcTab
                }
                else -> {
                    // Not reached with the two types returned by getItemViewType. The view is
                    // returned as inflated.
                    sdcTab
                }
            }

            return TabViewHolder(sdcTab)
        }

        override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
            val dashboardDomain = mDashboardDomains!![position]
            val domainTab = dashboardDomain.domainTab
            // Records the position that the click listener above reads, and refreshes it whenever
            // a recycled view is bound again.
            holder.sdcRecycleTab.adapterPosition = position

            // Nothing is bound for an entry without a domainTab. A zero resource id means no title
            // or icon is set.
            if (domainTab != null) {
                if (domainTab.titleResource != 0) {
                    holder.mAppCompatTextView.setText(domainTab.titleResource)
                }
                val circleView = holder.mCircleView
                if (domainTab.iconResource != 0) {
                    Glide.with(holder.mCircleView.context).load(domainTab.iconResource).fitCenter()
                        .into(holder.mCircleView)
                    val batch = dashboardDomain.getBatchCount()
                    // Counts of zero or below pass null instead of "0".
                    circleView.setBatchText(if (batch > 0) batch.toString() else null)
                }
            }
        }

        override fun getItemCount(): Int {
            // Includes the two edge spacers, so this is getCount() + 2 once the list exists.
            return mDashboardDomains?.size ?: 0
        }
    }

    class TabViewHolder(v: SdcTab) : RecyclerView.ViewHolder(v) {

        /**
         * The tab layout's icon view must be an SdcTabView and its title view an
         * AppCompatTextView.
         */
        val mCircleView: SdcTabView = v.findViewById<View>(R.id.tabIcon) as SdcTabView
        val mAppCompatTextView: AppCompatTextView = v.findViewById<View>(R.id.tabTitle) as AppCompatTextView
        val sdcRecycleTab: SdcTab = v
    }

    companion object {
        const val TYPE_SPACE = 1
        private val TAG = SdcPagerAdapter::class.java.simpleName
        /**
         * A single shared instance, placed at both ends of every list that createDashboardDomains
         * builds.
         */
        private val EMPTY_DOMAIN: DashboardDomain = DashboardDomain(null, null, false)

        const val TYPE_TAB = 2
    }
}
