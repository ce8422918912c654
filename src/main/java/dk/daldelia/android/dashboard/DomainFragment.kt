/*
 * Hosts the widgets of one dashboard tab: on attach it loads the domain-widget list for the tab
 * position in its arguments, passes each entry through configuration checks, and keeps the
 * accepted widgets keyed by id. It forwards each fragment lifecycle callback it overrides to those
 * widgets. As their container it routes activity results, permission results and dialog answers
 * back to the widget that asked, matched by a key built from widget id and request code. It can
 * stretch one widget to the full container height and later restore scrolling. It adds, updates
 * and removes widgets at runtime and passes selector, counter, layout and login events to the
 * hosting activity through Callback. The instance is retained, so the maps and pending-request
 * sets outlive view recreation.
 */
package dk.daldelia.android.dashboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.GenericDialog
import dk.daldelia.android.IDashboardWidget
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.configuration.BankConfiguration
import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.model.WidgetType
import dk.daldelia.android.dashboard.service.DashboardDomainService
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.ActivityProvider
import dk.daldelia.android.integration.OverviewService
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.task.IResponseListener
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter
import java.io.Serializable

open class DomainFragment : Fragment(), ActivityProvider, IDashboardWidget.WidgetContainer {

    /**
     * Accepted widgets by id. The map keeps insertion order, so lifecycle calls and initial view
     * creation follow the order in which widgets were attached.
     */
    private var mWidgets: MutableMap<String, IDashboardWidget> = mutableMapOf()
    /**
     * Domain model for each accepted widget, under the same keys as mWidgets; onExpand and
     * counterBatchChanged write to these entries.
     */
    private var mDomainWidgets: MutableMap<String, DomainWidget> = mutableMapOf()
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mDashboardScrollView: DashboardScrollView

    protected lateinit var mWidgetList: ViewGroup
    private var mOnLayoutChangeListener: View.OnLayoutChangeListener? = null

    /**
     * Each pending set holds keys of the form id_requestCode. A key is removed when its first
     * matching answer arrives, so every request is answered once per widget.
     */
    private lateinit var mWidgetsWaitingForResult: MutableSet<String>
    private lateinit var mWidgetsWaitingForPermission: MutableSet<String>
    private lateinit var mWidgetsWaitingForDialog: MutableSet<String>
    /**
     * Set from the host activity in onAttach; an attached activity that does not implement
     * Callback makes that cast throw.
     */
    private var mCallback: Callback? = null
    /**
     * The cached list for this tab, in display order. Its being non-null tells onAttach that setup
     * has already run; it also gives the insert position for widgets added later.
     */
    protected var mDomainWidgetsList: MutableList<DomainWidget>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The callback is refreshed on every attach, because a retained instance can be attached
        // to a new activity.
        mCallback = activity as Callback?
        // A retained instance that is attached again keeps its widgets and pending requests.
        if (mDomainWidgetsList != null) return
        mWidgets = mutableMapOf()
        mDomainWidgets = mutableMapOf()
        mWidgetsWaitingForResult = HashSet()
        mWidgetsWaitingForPermission = HashSet()
        mWidgetsWaitingForDialog = HashSet()

        // Get the domain-widgets from cache based on the given position.
        mDomainWidgetsList = DashboardDomainService.getDomainWidgets(requireArguments().getInt(TAG_ARGUMENT_DOMAIN_POSITION))

        // Attach widgets.
        mDomainWidgetsList?.forEach { attachWidget(it) }
    }

    /**
     * Creates the widget from the dashboard configuration and registers it only if it passes the
     * checks. When both agreement and service configuration exist, the widget must be absent from
     * the disabled list and report its service as available. An operational-status configuration,
     * if present, must also accept it. When either configuration is missing, no check runs and the
     * widget is accepted. The widget is returned even when rejected, so callers must compare it
     * with mWidgets.
     */
    protected fun attachWidget(domainWidget: DomainWidget): IDashboardWidget? {
        val widget = DashboardConfigurationProvider.dashboardConfiguration?.getWidget(domainWidget)
        var isnValidated = true

        widget?.let {
            if (null != bankConfiguration.getAgreementConfiguration<Serializable>() && null != bankConfiguration.getServiceConfiguration<ServiceConfiguration>()) {
                val appConfiguration = AbstractService.getSessionHandler().appConfiguration
                val isWidgetDisabled =
                    (appConfiguration?.disabledWidgets?.size ?: 0 > 0) && appConfiguration?.disabledWidgets?.contains(domainWidget.widgetType.confName) == true

                isnValidated =
                    !isWidgetDisabled && it.isServiceAvailable(bankConfiguration.getServiceConfiguration<ServiceConfiguration>() as ServiceConfiguration)
                if (null != bankConfiguration.getOperationalStatusWidgetConfiguration<WidgetServiceConfigurationModel>()) {
                    // Example: service available but widget unavailable gives true && false, so
                    // the widget is rejected.
                    isnValidated = isnValidated && it.isWidgetAvailable(
                            bankConfiguration.getOperationalStatusWidgetConfiguration<WidgetServiceConfigurationModel>() as WidgetServiceConfigurationModel
                        )
                }

            }
            // Rejected widgets are neither stored nor told they were attached, so no later
            // lifecycle call reaches them.
            if (isnValidated) {
                mWidgets[it.id] = it
                mDomainWidgets[it.id] = domainWidget
                it.onAttached(this)
            }
        }

        return widget
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining keeps this instance and its maps across configuration changes; the early
        // return in onAttach depends on it.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.domain_fragment, container, false)
        mWidgetList = rootView.findViewById<View>(R.id.widgetList) as ViewGroup
        mDashboardScrollView = rootView.findViewById(R.id.domainFragmentNestedScrollView)

        // One view per accepted widget, in map order, each fading in over 2000 ms. A widget that
        // returns no view still receives lifecycle calls.
        for (widget in mWidgets.values) {
            val widgetView = widget.onCreateWidgetView(mWidgetList, savedInstanceState)
            if (widgetView != null) {
                mWidgetList.addView(widgetView)
                ObjectAnimator.ofFloat(widgetView, "alpha", 0f, 1f).apply {
                    duration = 2000
                    start()
                }
            }
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mSwipeRefreshLayout =
            requireView().findViewById(R.id.dashboardSwipeToRefresh)
        // After a pull, refreshWidgets runs synchronously on the UI thread.
        mSwipeRefreshLayout.setOnRefreshListener { refreshWidgets() }
    }

    /**
     * Resets the shared overview at most once, before any widget refreshes, however many widgets
     * listen for overview changes.
     */
    private fun refreshWidgets() {
        for (widget in mWidgets.values) {
            if (widget.isOverviewChangedListener()) {
                OverviewService.resetOverview()
                break
            }
        }
        for (widget in mWidgets.values) {
            widget.onRefresh()
        }
        // The spinner stops as soon as every onRefresh call has returned.
        mSwipeRefreshLayout.isRefreshing = false
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        for (widget in mWidgets.values) {
            // Widgets get onFragmentCreated here, once their views exist, with the same bundle
            // they wrote to in onSaveInstanceState, or null on a first start.
            widget.onFragmentCreated(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        for (widget in mWidgets.values) {
            // All widgets write to one shared bundle, so their keys must not clash.
            widget.onSaveInstanceState(outState)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        for (widget in mWidgets.values) {
            widget.onDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
        for (widget in mWidgets.values) {
            widget.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        for (widget in mWidgets.values) {
            widget.onResume()
        }
    }

    // ActivityProvider
    override fun getTaskActivity(): AbstractTaskActivity? {
        return activity as AbstractTaskActivity?
    }

    // ActivityProvider
    override fun getParent(): Fragment {
        return this
    }

    // WidgetContainer
    override fun onExpand(id: String, expanded: Boolean) {
        // Stored inverted: expanded = true sets isCollapsed to false.
        mDomainWidgets[id]?.isCollapsed = !expanded
    }

    // WidgetContainer
    override fun onLoginRequested(id: String) {
        mCallback!!.onLoginRequested()
    }

    // WidgetContainer
    override fun startActivity(id: String, intent: Intent) {
        mDashboardScrollView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
        startActivity(intent)
    }

    // WidgetContainer
    override fun startActivityForResult(id: String, requestCode: Int, intent: Intent) {
        // Example: widget "acc" asking with request code 7 is recorded as "acc_7".
        mWidgetsWaitingForResult.add(waitingForResultKey(id, requestCode))
        startActivityForResult(intent, requestCode)
    }

    private fun waitingForResultKey(id: String, requestCode: Int): String {
        // The same key format serves all three pending sets, which are kept apart, so one code can
        // be pending as a result, a permission and a dialog at once.
        return "${id}_$requestCode"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every widget with a matching pending key receives the result, so two widgets that used
        // the same code are both answered.
        for (widget in mWidgets.values) {
            val key = waitingForResultKey(widget.id, requestCode)
            if (mWidgetsWaitingForResult.contains(key)) {
                mWidgetsWaitingForResult.remove(key)
                widget.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    // WidgetContainer
    override fun requestPermissions(
        id: String,
        permissions: Array<String>,
        requestCode: Int
    ) {
        mWidgetsWaitingForPermission.add(waitingForResultKey(id, requestCode))
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Same matching as onActivityResult, against the permission set.
        for (widget in mWidgets.values) {
            val key = waitingForResultKey(widget.id, requestCode)
            if (mWidgetsWaitingForPermission.contains(key)) {
                mWidgetsWaitingForPermission.remove(key)
                widget.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Plain alerts are not recorded, so alertOk reaches no widget for them; nothing is shown
     * without a task activity.
     */
    override fun showAlertDialog(title: Int, message: Int) {
        getTaskActivity()?.showAlertDialog(title, message)
    }

    override fun showAlertDialog(title: String, message: String) {
        getTaskActivity()?.showAlertDialog(title, message)
    }

    // WidgetContainer
    override fun showAlertDialog(
        id: String,
        title: String,
        message: String,
        requestCode: Int
    ) {
        // Recorded so that alertOk or questionOk with this code is routed back to this widget.
        mWidgetsWaitingForDialog.add(waitingForResultKey(id, requestCode))
        getTaskActivity()?.showAlertDialog(title, message, requestCode)
    }

    // WidgetContainer
    override fun showConfirmationDialog(
        id: String,
        title: Int,
        message: Int,
        requestCode: Int
    ) {
        mWidgetsWaitingForDialog.add(waitingForResultKey(id, requestCode))
        getTaskActivity()?.showConfirmationDialog(title, message, requestCode)
    }

    // WidgetContainer
    override fun showConfirmationDialog(
        id: String,
        title: String,
        message: String,
        requestCode: Int
    ) {
        mWidgetsWaitingForDialog.add(waitingForResultKey(id, requestCode))
        getTaskActivity()?.showConfirmationDialog(title, message, requestCode)
    }

    // WidgetContainer
    override fun showCustomDialog(
        id: String,
        dialog: GenericDialog,
        requestCode: Int
    ) {
        mWidgetsWaitingForDialog.add(waitingForResultKey(id, requestCode))
        // Only the dialog is handed on; the recorded code is matched when questionOk or alertOk is
        // later called with it.
        getTaskActivity()?.showCustomDialog(dialog)
    }

    /**
     * Both questionOk and alertOk remove from the same dialog set, so whichever is called first
     * for a code consumes the key.
     */
    fun questionOk(requestCode: Int) {
        for (widget in mWidgets.values) {
            val key = waitingForResultKey(widget.id, requestCode)
            if (mWidgetsWaitingForDialog.contains(key)) {
                mWidgetsWaitingForDialog.remove(key)
                widget.questionOk(requestCode)
            }
        }
    }

    fun alertOk(requestCode: Int) {
        for (widget in mWidgets.values) {
            val key = waitingForResultKey(widget.id, requestCode)
            if (mWidgetsWaitingForDialog.contains(key)) {
                mWidgetsWaitingForDialog.remove(key)
                widget.alertOk(requestCode)
            }
        }
    }

    // WidgetContainer
    override fun counterBatchChanged(id: String, count: Int) {
        // Unknown ids are ignored: the count is not stored and the activity is not notified.
        mDomainWidgets[id]?.let {
            it.batchCount = count
            mCallback?.onCounterBatchChanged()
        }
    }

    // WidgetContainer
    override fun getContainerHeight(): Int {
        // The scroll view's height is used as the full-screen height in onFullScreenLayout.
        return mDashboardScrollView.height
    }

    // WidgetContainer
    override fun onFullScreenLayout(id: String, onFullScreenLayoutListener: IDashboardWidget.WidgetContainer.OnFullScreenLayoutListener) {
        // Notifies the activity and turns off nested scrolling, then stretches the chosen widget
        // under an animated CHANGING transition. Example: container 1800 px with margins 16 top
        // and 24 bottom gives height 1760. Scroll and swipe stay off until onWidgetLayout.
        mCallback!!.onFullScreenLayout()
        ViewCompat.setNestedScrollingEnabled(mDashboardScrollView, false)
        ViewCompat.setNestedScrollingEnabled(mSwipeRefreshLayout, false)
        ViewCompat.setNestedScrollingEnabled(mWidgetList, false)

        LayoutTransition().apply {
            enableTransitionType(LayoutTransition.CHANGING)
            // Once the last transition has ended, drop the transition and notify the listener.
            addTransitionListener(object : LayoutTransition.TransitionListener {
                override fun endTransition(transition: LayoutTransition, container: ViewGroup, view: View, transitionType: Int) {
                    // endTransition fires for each animated view; only once none is still running
                    // is the transition removed and the listener told layout is complete.
                    if (!transition.isRunning) {
                        mWidgetList.layoutTransition = null
                        onFullScreenLayoutListener?.onFullScreenLayoutCompleted()
                    }
                }

                override fun startTransition(transition: LayoutTransition, container: ViewGroup, view: View, transitionType: Int) {
                }
            })
        }.also {
            // The id must belong to an accepted widget, or the !! throws.
            val selectedWidget = mWidgets[id]!!
            val fullscreenView = selectedWidget.rootView
            mWidgetList.layoutTransition = it

            val lp = fullscreenView.getLayoutParams()
            val margins = lp as ViewGroup.MarginLayoutParams
            margins.height = containerHeight - margins.bottomMargin - margins.topMargin
            fullscreenView.requestLayout()
            // Kept in a field so that onWidgetLayout can remove it. Example: oldTop 600 and
            // topMargin 16 give scrollY 584.
            mOnLayoutChangeListener =
                View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->

                    // Scroll by the view's previous offset from the top.
                    mDashboardScrollView.scrollY = oldTop - margins.topMargin
                }
            fullscreenView.addOnLayoutChangeListener(mOnLayoutChangeListener)
        }

        mDashboardScrollView.setScrollEnabled(false)
        mSwipeRefreshLayout.isEnabled = false
    }

    // WidgetContainer
    override fun onWidgetLayout(id: String) {
        // Undoes onFullScreenLayout: removes the scroll listener, installs a transition that
        // clears itself when finished, and re-enables scrolling, swipe and nested scrolling.
        mCallback!!.onWidgetLayout()
        val selectedWidget = mWidgets[id]!!
        val fullscreenView = selectedWidget.rootView
        fullscreenView.removeOnLayoutChangeListener(mOnLayoutChangeListener)

        LayoutTransition().apply {
            enableTransitionType(LayoutTransition.CHANGING)
            addTransitionListener(object : LayoutTransition.TransitionListener {
                override fun endTransition(transition: LayoutTransition, container: ViewGroup, view: View, transitionType: Int) {
                    if (!transition.isRunning) {
                        mWidgetList.layoutTransition = null
                    }
                }

                override fun startTransition(transition: LayoutTransition, container: ViewGroup, view: View, transitionType: Int) {
                }
            })
        }.also {
            mWidgetList.layoutTransition = it
        }

        mDashboardScrollView.setScrollEnabled(true)
        ViewCompat.setNestedScrollingEnabled(mDashboardScrollView, true)
        ViewCompat.setNestedScrollingEnabled(mSwipeRefreshLayout, true)
        ViewCompat.setNestedScrollingEnabled(mWidgetList, true)
        mSwipeRefreshLayout.isEnabled = true
    }

    override fun openSelector(
        adapter: DropzoneRecyclerAdapter<*>?,
        dropzoneDropListener: DropzoneDropListener?,
        title: Int
    ) {
        mCallback?.openSelector(adapter, dropzoneDropListener, title)
    }

    override fun getTabTitleView(): View? {
        // Null when no callback is set; a callback returning null makes the !! throw.
        return mCallback?.let { it.getTabTitleView(this)!! }
    }

    override fun scrollToView(view: View) {
        // view.bottom is measured in the view's parent, so this scrolls to that edge in parent
        // coordinates.
        mDashboardScrollView.smoothScrollTo(0, view.bottom)
    }

    override fun scrollToView(view: View, listener: IResponseListener<*>) {
        // Animates scrollY to the view's bottom over 1500 ms. Animator calls onAnimationEnd after
        // a cancel too, so listener.done runs whether the scroll completes or is cancelled.
        ObjectAnimator.ofInt(mDashboardScrollView, "scrollY", view.bottom).setDuration(1500)
            .apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        listener.done()
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
            }
            .start()
    }

    override fun closeSelector() {
        mCallback?.closeSelector()
    }

    override fun addAccountTransactionListWidget(arguments: HashMap<String, Any>?, widgetId: String) {
        val domainWidget = DomainWidget(
            null,
            WidgetType.ACCOUNT_TRANSACTION,
            arguments,
            false,
            true
        )
        // takeIf checks that the new widget was accepted and stored under its id, so a rejected
        // one gets no view and no list entry. Example: list [A, B, C] with widgetId B gives
        // position 1, so the new entry goes before B.
        attachWidget(domainWidget)?.takeIf { mWidgets[it.id] === it }?.let { iDashboardWidget ->
            iDashboardWidget.onCreateWidgetView(mWidgetList, null)?.let {

                // Update cached set of domain-widgets with changes.
                val position = getDomainWidgetIndex(widgetId, mDomainWidgetsList)
                mDomainWidgetsList?.add(position, domainWidget)

                // Add widget at correct position.
                mWidgetList.addView(it, position)

                // Animation.
                ObjectAnimator.ofFloat(it, "alpha", 0f, 1f).apply {
                    duration = 2000
                    start()
                }
            }
            // Called even when no view was created, with null because the widget has no saved
            // state.
            iDashboardWidget.onFragmentCreated(null)
        }
    }

    override fun updateAccountTransactionListWidgetArgument(key: String, value: Serializable, widgetId: String) {
        // Update arguments.
        val position = getDomainWidgetIndex(widgetId, mDomainWidgetsList)
        // An unknown widgetId falls back to position 0, so the first widget's arguments are
        // changed.
        mDomainWidgetsList!![position].setArgument(key, value)
    }

    // Falls back to the first position when no domain-widget has the given id.
    protected open fun getDomainWidgetIndex(widgetId: String?, mDomainWidgetsList: List<DomainWidget>?): Int {
        val domainWidgets = mDomainWidgetsList!!
        for (index in domainWidgets.indices) {
            // Ids are compared ignoring case.
            if (domainWidgets[index].id.equals(widgetId, ignoreCase = true)) {
                return index
            }
        }
        return 0
    }

    /**
     * Fades the view out over 1000 ms when permanent, otherwise at once. The view is removed in
     * both cases, but the list entry only when permanent. Neither mWidgets nor mDomainWidgets is
     * changed here.
     */
    override fun removeWidget(id: String, permanent: Boolean) {
        // The list index is used only for the list entry; the view is looked up from the widget.
        mDomainWidgetsList!!.forEachIndexed { index, wid ->
            if (id == wid.id) {
                val widgetView = mWidgets[id]?.rootView
                ObjectAnimator.ofFloat(widgetView, "alpha", 1f, 0f).apply {
                    duration = if (permanent) 1000 else 0
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            if (permanent) {
                                mDomainWidgetsList?.removeAt(index)
                            }
                            mWidgetList.removeView(widgetView)
                        }
                    })
                }.start()
                // Stops at the first entry with the id.
                return
            }
        }
    }

    /**
     * True only when the list is loaded, the tab position is within the known domains, and that
     * domain is flagged as default.
     */
    override fun isWidgetInDefaultDomain(): Boolean {
        val position = this.requireArguments().getInt(TAG_ARGUMENT_DOMAIN_POSITION)
        if (mDomainWidgetsList != null) {
            if (position < DashboardDomainService.dashboardDomains!!.size) {
                return DashboardDomainService.dashboardDomains!![position].isDefaultDomain!!
            }
        }
        return false
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            // Each time menu visibility turns on, onVisible runs for each accepted widget in list
            // order; entries with no accepted widget are skipped.
            mDomainWidgetsList?.forEach { domainWidget ->
                val iDashboardWidget = mWidgets[domainWidget.id]
                iDashboardWidget?.onVisible()
            }
        }
    }

    /**
     * Read from the singleton on each access rather than cached.
     */
    private val bankConfiguration: BankConfiguration
        get() = MobilebankConfiguration.getInstance()

    /**
     * Implemented by the host activity.
     */
    interface Callback {

        fun closeSelector()

        fun getTabTitleView(domainFragment: DomainFragment): View?

        fun onCounterBatchChanged()

        fun onFullScreenLayout()

        fun onLoginRequested()

        fun onWidgetLayout()

        fun openSelector(adapter: DropzoneRecyclerAdapter<*>?, dropzoneDropListener: DropzoneDropListener?, title: Int)
    }

    companion object {

        private val TAG = DomainFragment::class.java.simpleName

        /**
         * Built from the class name so that the argument key stays unique within the bundle.
         */
        private val TAG_ARGUMENT_DOMAIN_POSITION = DomainFragment::class.java.name + ".TAG_DOMAIN_TAB"

        /**
         * onAttach reads the position via requireArguments, so an instance created without this
         * argument throws there.
         */
        fun getInstance(domainPosition: Int): DomainFragment {
            val result = DomainFragment()
            val b = Bundle()
            b.putInt(TAG_ARGUMENT_DOMAIN_POSITION, domainPosition)
            result.arguments = b
            return result
        }
    }
}
