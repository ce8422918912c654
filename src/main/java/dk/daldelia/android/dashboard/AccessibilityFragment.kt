/*
 * Builds and shows a list-style menu of the dashboard. Each dashboard domain gets a subheader
 * followed by the actions of that domain's widgets, and the host's common items come last. Startup
 * registers for domain and overview change events, fetches the overview, and fetches the app
 * configuration. The menu is set up only when that configuration request is done, so the
 * disabled-widget list is stored before buildViewModel filters widgets. MenuItemAdapter renders a
 * snapshot array of the items, draws counter badges from the latest Overview, and sends clicks
 * either to the host Callback or to startActivity.
 */
package dk.daldelia.android.dashboard

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.IDashboardWidget
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.dashboard.model.AccessibilityMenuItem
import dk.daldelia.android.dashboard.model.DashboardDomain
import dk.daldelia.android.dashboard.model.DomainTab
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType
import dk.daldelia.android.dashboard.service.DashboardDomainService
import dk.daldelia.android.dashboard.service.OnDashboardDomainsChanged
import dk.daldelia.android.integration.CoreService
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.integration.OnOverviewChangedListener
import dk.daldelia.android.integration.OverviewService
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.AppConfigurationModel
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetActionLogout
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.widget.AbstractWidget

class AccessibilityFragment : AbstractTaskFragment(), OnDashboardDomainsChanged, OnOverviewChangedListener {
    /**
     * Cached flat menu model. setupMenu builds it only while it is null, so
     * onDashboardDomainsChanged replaces it before calling setupMenu.
     */
    private var mMenuItems: ArrayList<AccessibilityMenuItem>? = null
    /**
     * Latest overview, or null until the first successful fetch. While it is null, no counter
     * badges are shown.
     */
    var mOverview: Overview? = null
    var mMenuItemAdapter: MenuItemAdapter? = null
    private var mMenuRecyclerView: RecyclerView? = null
    /**
     * Host activity, set in onAttach. It supplies the common items appended at the end of the menu
     * and handles logout.
     */
    private var mCallback: Callback? = null
    /**
     * Widget type confName values from the app configuration, and widgets whose type matches are
     * left out of the menu. Null means nothing is filtered.
     */
    var mDisabledWidgets: ArrayList<String>? = null

    interface Callback {
        val commonMenuItems: List<AccessibilityMenuItem>
        fun onLogoutRequestedWithRestart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.accessibility_menu_layout, container, false)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Throws ClassCastException if the host activity does not implement Callback.
        mCallback = activity as Callback?
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            mMenuItems = savedInstanceState.getSerializable(DATA_MENUITEMS) as ArrayList<AccessibilityMenuItem>?
        }

        // Registered here and unregistered in onDestroy, so change events reach this fragment for
        // the rest of its life.
        GenericListener.registerListener(this, OnDashboardDomainsChanged::class.java)
        GenericListener.registerListener(this, OnOverviewChangedListener::class.java)
        loadOverView()
        // The menu is built from this request's done callback, so the disabled list is stored
        // before widgets are filtered.
        loadAppConfiguration()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    private fun loadAppConfiguration() {
        // If a request is already running, nothing is sent and setupMenu is not called from this
        // path.
        if (!isRunning) {
            running()
            CoreService.getAppConfiguration(object : AbstractResponseListener<AppConfigurationModel?>(this@AccessibilityFragment) {
                override fun success(result: AppConfigurationModel?) {
                    mDisabledWidgets = result?.disabledWidgets
                }

                override fun done() {
                    super.done()
                    stopped()
                    setupMenu()
                }
            })
        }
    }

    fun setupMenu() {
        // Reuses a cached or restored model, and a fresh build happens only when none exists.
        if (mMenuItems == null) {
            mMenuItems = buildViewModel()
        }

        val recyclerView = findViewById(R.id.menu_list) as RecyclerView
        mMenuRecyclerView = recyclerView
        recyclerView.addItemDecoration(DividerItemDecoration(activity))
        // The adapter gets an array copy, so later changes to mMenuItems appear only after a new
        // adapter is set.
        val mMenuItemlist = mMenuItems!!.toTypedArray()
        mMenuItemAdapter = MenuItemAdapter(mMenuItemlist)
        recyclerView.adapter = mMenuItemAdapter
    }

    private fun buildViewModel(): ArrayList<AccessibilityMenuItem> {
        val models = ArrayList<AccessibilityMenuItem>()
        // Copies the service list so the reordering below leaves the service's own list unchanged.
        // Throws if the service has no domain list.
        val dashboardDomains = ArrayList(DashboardDomainService.dashboardDomains!!)
        moveDefaultDomainToStartOfList(dashboardDomains)
        for (dashboardDomain in dashboardDomains) {
            // Domains without a widget list get neither a subheader nor items.
            if (dashboardDomain?.domainWidgets != null) {
                val dm = dashboardDomain.domainTab
                val titleID = dm!!.titleResource
                val title = resources.getString(titleID)
                // The subheader is added first, and addWidgets removes it again when the domain
                // contributes no items.
                models.add(AccessibilityMenuItem(title))
                addWidgets(models, dashboardDomain)
            }
        }
        addCommonDomain(models)
        return models
    }

    private fun addWidgets(menuItems: ArrayList<AccessibilityMenuItem>, dashboardDomain: DashboardDomain) {
        // Starts as false in every case, because handleEikaProductsDomain returns false even when
        // it adds web link items.
        var hasAddedDomain = handleEikaProductsDomain(dashboardDomain, menuItems)
        val domainWidgets = dashboardDomain.domainWidgets
        for (domainWidget in domainWidgets!!) {
            // Web link widgets are skipped here because handleEikaProductsDomain adds one for
            // product domains.
            if (domainWidget.widgetType == WidgetType.EIKA_WEB_LINK) {
                continue
            }
            if (mDisabledWidgets != null) {
                if (mDisabledWidgets!!.contains(domainWidget.widgetType.confName)) {
                    //If Widget is configured to hide Skip it
                    continue
                }
            }
            // Null when no configuration is set or it has no widget for this entry, and
            // addMenuItem then adds nothing.
            var widget = DashboardConfigurationProvider.dashboardConfiguration?.getWidget(domainWidget)
            Log.d("AccessibilityFragment", "BuildViewModel/DomainWidget: " + domainWidget.widgetType)
            if (addMenuItem(menuItems, widget)) {
                hasAddedDomain = true
            }
        }
        if (!hasAddedDomain) {
            // Drops the last entry, which is this domain's subheader when nothing was appended
            // after it.
            menuItems.removeAt(menuItems.size - 1)
        }
    }

    /**
     * Search for defaultdomain marks the Domain to be moved to position 0
     *
     * @param dashboardDomains list of domains
     */
    private fun moveDefaultDomainToStartOfList(dashboardDomains: MutableList<DashboardDomain?>) {
        // Removing at i and inserting at 0 shifts entries 0..i-1 up by one, so i+1 is still the
        // next unchecked entry and the size never changes. With several defaults, the last one
        // found ends up first: [A, B*, C*] becomes [B, A, C] and then [C, B, A]. Throws if an
        // entry or its isDefaultDomain flag is null.
        val lastIndex = dashboardDomains.size - 1
        var i = 0
        while (i <= lastIndex) {
            val dashboardDomain = dashboardDomains[i]
            if (dashboardDomain!!.isDefaultDomain!!) {
                dashboardDomains.removeAt(i) // fjern default domænet
                dashboardDomains.add(0, dashboardDomain) // og prepend den til listen
            }
            i++
        }
    }

    private fun addMenuItem(menuItems: ArrayList<AccessibilityMenuItem>, widget: AbstractWidget?): Boolean {
        // Returns true when at least one non-null action was added. Widgets rejected by
        // includeWidget add nothing.
        var isMenuItemAdded = false
        if (includeWidget(widget)) {
            val actions = widget!!.getWidgetActions(context)
            if (actions != null) {
                for (widgetAction in actions) {
                    if (widgetAction == null) { //ikke tilknyttet action
                        continue
                    }
                    menuItems.add(AccessibilityMenuItem(widgetAction))
                    isMenuItemAdded = true
                }
            }
        }
        return isMenuItemAdded
    }

    private fun handleEikaProductsDomain(dashboardDomain: DashboardDomain, menuItems: ArrayList<AccessibilityMenuItem>): Boolean {
        dashboardDomain.domainWidgets
        val domainTab = dashboardDomain.domainTab
        // Product tabs get one web link widget created here, and its actions are appended right
        // after the subheader.
        if (dashboardDomain.domainTab == DomainTab.PRODUCTS ||
                domainTab == DomainTab.PRODUCTS_EIKA_CREDIT
        ) {
            val domainWidget = DomainWidget.createWidget(WidgetType.EIKA_WEB_LINK)
            val widget = DashboardConfigurationProvider.dashboardConfiguration?.getWidget(domainWidget)
            addMenuItem(menuItems, widget)
        }
        return false
    }

    override fun overviewChanged() {
        // Posted to mHandler so the reload runs on the handler's thread. It is skipped when no
        // user is logged in.
        mHandler.post {
            if (MobilebankApplication.isLoggedIn()) {
                loadOverView()
            }
        }
    }

    protected fun loadOverView() {
        OverviewService.getOverview(object : AbstractResponseListener<Overview?>(this@AccessibilityFragment) {
            override fun success(result: Overview?) {
                mOverview = result
                // Rebinds the rows so counter badges pick up the new overview. Before the adapter
                // exists, the value is only stored for the first bind.
                if (mMenuItemAdapter != null) {
                    mMenuItemAdapter!!.notifyDataSetChanged()
                }
            }

            // Errors leave the previous overview in place, so badges keep their last values or
            // stay hidden.
            override fun error(networkError: NetworkError, result: Overview?) {
            }
        })
    }

    private fun addCommonDomain(menuItems: ArrayList<AccessibilityMenuItem>) {
        // Throws if no Callback host is attached.
        menuItems.addAll(mCallback!!.commonMenuItems)
    }

    override fun onDestroy() {
        super.onDestroy()
        GenericListener.unregisterListener(this, OnDashboardDomainsChanged::class.java)
        GenericListener.unregisterListener(this, OnOverviewChangedListener::class.java)
    }

    override fun onDashboardDomainsChanged() {
        mHandler.post {
            // Rebuilds unconditionally, because setupMenu alone would reuse the cached model.
            // setupMenu then installs a new adapter.
            mMenuItems = buildViewModel()
            setupMenu()
        }
    }

    inner class MenuItemAdapter(private val menuItems: Array<AccessibilityMenuItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            // The view type is the ordinal of the item's type descriptor, matched below against
            // MENUITEM and SUBHEADER.
            return menuItems[position].itemTypeDescriptor.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            val view: View
            val inflater = LayoutInflater.from(context)
            // Any type other than MENUITEM gets the subheader layout, and only those rows are
            // tagged "no_divider".
            if (viewType == AccessibilityMenuItem.ItemTypeDescriptor.MENUITEM.ordinal) { //menuItem
                view = inflater.inflate(R.layout.menuitem, parent, false)
                viewHolder = MenuItemViewHolder(view)
            } else { //SubHeader viewholder
                view = inflater.inflate(R.layout.menuitem_subheader, parent, false)
                view.tag = "no_divider"
                viewHolder = SubheaderViewHolder(view)
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A view type that matches neither descriptor is left unbound.
            if (AccessibilityMenuItem.ItemTypeDescriptor.SUBHEADER.ordinal == holder.itemViewType) { //SubHeader
                onBindSubheaderViewHolder(holder as SubheaderViewHolder, position)
            } else if (AccessibilityMenuItem.ItemTypeDescriptor.MENUITEM.ordinal == holder.itemViewType) { //MenuItem
                onBindMenuItemViewHolder(holder as MenuItemViewHolder, position)
            }
        }

        private fun onBindSubheaderViewHolder(holder: SubheaderViewHolder, position: Int) {
            val item = menuItems[position]
            holder.label.text = item.label
        }

        private fun onBindMenuItemViewHolder(holder: MenuItemViewHolder, position: Int) {
            val item = menuItems[position]
            holder.label.text = item.label
            // The badge is shown only when there is an overview and a count other than -1. For
            // example, a count of 3 shows "3", while -1 hides the badge.
            if (mOverview == null) {
                holder.counterBatch.visibility = View.GONE
            } else if (item.getOverViewCount(mOverview!!) != -1) {
                holder.counterBatch.text = String.format("%s", item.getOverViewCount(mOverview!!))
                holder.counterBatch.visibility = View.VISIBLE
            } else {
                holder.counterBatch.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return menuItems.size
        }

        private inner class SubheaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var label: TextView

            init {
                label = view.findViewById(R.id.subheaderLabel)
            }
        }

        private inner class MenuItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var label: TextView
            var counterBatch: TextView

            init {
                label = view.findViewById(R.id.menuItemLabel)
                counterBatch = view.findViewById(R.id.counterBatch)
                view.setOnClickListener {
                    // The position is read at click time, so the item matches the row's current
                    // place in the adapter.
                    val menuItem = menuItems[adapterPosition]
                    // Logout goes to the host instead of starting an intent. Items without an
                    // action do nothing when clicked.
                    if (menuItem.widgetAction is WidgetActionLogout) {
                        mCallback!!.onLogoutRequestedWithRestart()
                    } else {
                        if (menuItem.action != null) {
                            startActivity(menuItem.action)
                        }
                    }
                }
            }
        }
    }

    /**
     * A null widget is never included. When both agreement and service configuration exist, the
     * widget must report the service as available, and also the widget as available if an
     * operational status configuration exists. If either of the first two is missing, every widget
     * is included.
     */
    private fun includeWidget(widget: IDashboardWidget?): Boolean {
        if (widget == null) {
            return false
        }
        if (bankConfiguration.getAgreementConfiguration<java.io.Serializable>() != null && bankConfiguration.getServiceConfiguration<ServiceConfiguration>() != null) {
            var valid =
                    widget.isServiceAvailable(bankConfiguration.getServiceConfiguration<ServiceConfiguration>() as ServiceConfiguration)
            if (bankConfiguration.getOperationalStatusWidgetConfiguration<WidgetServiceConfigurationModel>() != null) {
                valid = valid && widget.isWidgetAvailable(bankConfiguration.getOperationalStatusWidgetConfiguration<WidgetServiceConfigurationModel>()!!)
            }
            return valid
        }
        return true
    }

    companion object {
        /**
         * Bundle key prefixed with the class name, under which onActivityCreated reads the menu
         * list.
         */
        private val DATA_MENUITEMS = AccessibilityFragment::class.java.name + ".DATA_MENUITEMS"
        fun newInstance(): AccessibilityFragment {
            return AccessibilityFragment()
        }
    }

    /**
     * Created together with the fragment and bound to the creating thread's looper. Posted change
     * handlers run on that thread.
     */
    private val mHandler = Handler()
}
