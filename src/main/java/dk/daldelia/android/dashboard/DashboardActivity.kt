/*
 * Hosts the dashboard, where each domain is a page in a view pager with a linked tab layout, plus
 * a bottom sheet that holds drag-and-drop selectors. Startup finds or adds a worker fragment. If
 * the session has no app configuration yet, the worker loads it and its done callback builds the
 * pages; otherwise the pages are built at once. Domain-change and logout events from
 * GenericListener are posted through a Handler before they touch the menu or pages. The selected
 * domain is kept as a one-based number across recreation, and a login result leads on to settings,
 * a fingerprint prompt or a pending deep link.
 */
package dk.daldelia.android.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.util.Log
import android.view.DragEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.dashboard.service.DashboardDomainService
import dk.daldelia.android.dashboard.service.OnDashboardDomainsChanged
import dk.daldelia.android.dashboard.widget.DropzoneRecyclerView
import dk.daldelia.android.dashboard.widget.SdcDomainViewPager
import dk.daldelia.android.dashboard.widget.SdcTabLayout
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.integration.AppConfigurationWorker
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.OnLogoutListener
import dk.daldelia.android.integration.SessionHandler
import dk.daldelia.android.model.login.LoginType
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.AppConfigurationModel
import dk.daldelia.android.ui.RecyclerListItemDecoration
import dk.daldelia.android.ui.dragdrop.DropzoneDragListener
import dk.daldelia.android.ui.dragdrop.DropzoneDropListener
import dk.daldelia.android.ui.dragdrop.DropzoneRecyclerAdapter

/**
 * Acts as the callback target for the domain fragments, the pager adapter, drag listeners inside
 * the bottom sheet and the configuration worker, so those parts reach each other only through this
 * activity.
 */
class DashboardActivity : AbstractSignActivity(),
    OnDashboardDomainsChanged,
    OnLogoutListener,
    DomainFragment.Callback,
    DropzoneDragListener.ParentDragListener,
    SdcPagerAdapter.Callback,
    AppConfigurationWorker.Callback {


    /**
     * One-based domain number, so page 0 is domain 1. DOMAIN_INVALID (-1) means no choice yet,
     * which makes onDomainsLoaded pick the first default domain.
     */
    private var mCurrentDomain = DOMAIN_INVALID
    /**
     * Replaced with a new instance on every onDomainsLoaded call, and null until the first call,
     * which is why the dialog callbacks check it first.
     */
    private var mSdcPagerAdapter: SdcPagerAdapter? = null
    private var mViewPager: SdcDomainViewPager? = null
    /**
     * Tab strip bound to the pager. Its tab positions are one higher than page positions because
     * of a leading spacer tab.
     */
    private var mRecyclerView: SdcTabLayout? = null
    /**
     * The three menu items stay null until onCreateOptionsMenu runs, and setupMenu does nothing
     * while any of them is null.
     */
    private var mMenuItemLogout: MenuItem? = null
    private var mMenuItemLogin: MenuItem? = null
    private var mMenuItemSelectAgreement: MenuItem? = null
    /**
     * Container for the selector view. Its behavior switches only between hidden and expanded.
     */
    private var mBottomSheet: ViewGroup? = null
    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null

    private var appConfigurationWorker: AppConfigurationWorker? = null

    /**
     * Created while the activity is constructed, so it posts onto the main thread's looper.
     * Listener callbacks use it so their UI work runs there.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A worker already registered under the tag is reused, so recreating the activity adds no
        // second worker.
        appConfigurationWorker = supportFragmentManager.findFragmentByTag(TAG_APP_CONFIG_TASK_WORKER) as AppConfigurationWorker?
        if (appConfigurationWorker == null) {
            // commit() runs later, but the field is set right away through also(), so
            // loadAppConfiguration can call the worker later in this same onCreate.
            supportFragmentManager
                .beginTransaction()
                .add(AppConfigurationWorker().also { appConfigurationWorker = it }, TAG_APP_CONFIG_TASK_WORKER)
                .commit()
        }
        mBottomSheet = findViewById<ViewGroup>(R.id.dropzone)
        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet!!)
        // Starts hidden. Only openSelector or a drag start expands it.
        mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        if (savedInstanceState != null) {
            // Restores the domain stored by onSaveInstanceState, and falls back to DOMAIN_INVALID
            // if the key is missing.
            mCurrentDomain = savedInstanceState.getInt(DATA_CURRENT_DOMAIN, DOMAIN_INVALID)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            title = ""
            // Set up the toolbar
            setSupportActionBar(this)
        }

        mViewPager = (findViewById<SdcDomainViewPager>(R.id.container)).apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageSelected(position: Int) {
                    // Turns the zero-based page into the one-based domain number, so page 2
                    // becomes domain 3.
                    mCurrentDomain = position + 1
                }
            })
        }

        mRecyclerView = findViewById<SdcTabLayout>(R.id.recyclerView).also {
            it.setSdcDomainViewPager(mViewPager)
        }

        // Load model
        if (AbstractService.getSessionHandler().appConfiguration == null) {
            Log.d(TAG, "Load app configuration")
            loadAppConfiguration()
        } else {
            onDomainsLoaded()
        }
        // These registrations are paired with the unregister calls in onDestroy.
        GenericListener.registerListener(this, OnDashboardDomainsChanged::class.java)
        GenericListener.registerListener(this, OnLogoutListener::class.java)

        // Open login if specified to in extras
        if (intent.getBooleanExtra(EXTRA_DO_LOGIN, false)
            && !MobilebankApplication.isLoggedIn()
        ) {
            onLoginRequested()
            intent.putExtra(EXTRA_DO_LOGIN, false)
        }
    }

    override fun onPause() {
        super.onPause();
        // Saves the domain setup whenever the activity leaves the foreground.
        DashboardDomainService.save()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_dashboard, menu)

        mMenuItemLogout = menu.findItem(R.id.action_logout)
        mMenuItemLogin = menu.findItem(R.id.action_login)
        mMenuItemSelectAgreement = menu.findItem(R.id.action_agreements)

        // The menu may be built after the login state is already known, so visibility is set here
        // as well as from the listeners.
        setupMenu()
        return true
    }

    private fun loadAppConfiguration() {
        // The call starts the worker's load. The result comes back through the
        // AppConfigurationWorker.Callback methods.
        appConfigurationWorker!!.getAppConfiguration()
    }

    override fun appConfigurationWorkerModelReceived(model: AppConfigurationModel) {
        // The model is only logged here. The pages are built when the worker reports it is done.
        Log.d(TAG, "Worker app conf loaded")
    }

    override fun appConfigurationWorkerReady() {
        Log.d(TAG, "Worker ready")
    }

    override fun appConfigurationWorkerDone() {
        Log.d(TAG, "Worker done")
        // This is the path that builds the pages when onCreate found no configuration.
        onDomainsLoaded()
    }

    private fun setupMenu() {
        // Guards the calls from loggedOut and onDashboardDomainsChanged, which can arrive before
        // the menu exists.
        if (mMenuItemLogout!= null && mMenuItemLogin != null && mMenuItemSelectAgreement != null) {
            // While logged in, Logout and Agreements are shown and Login is hidden; when logged
            // out, it is the reverse.
            val isLoggedIn = MobilebankApplication.isLoggedIn()
            mMenuItemLogout!!.isVisible = isLoggedIn
            mMenuItemLogin!!.isVisible = !isLoggedIn
            mMenuItemSelectAgreement!!.isVisible = isLoggedIn
        } else {
            Log.i("DashboardActivity", "setupMenu() menu items not created - returning")
        }
    }

    /**
     * A null setting opens the settings screen with no target setting. questionOk passes
     * "SETTING_FINGERPRINT".
     */
    private fun openSettings(setting: String?) {
        startActivityForResult(DashboardConfigurationProvider.dashboardConfiguration?.getSettingsIntent(this, setting), REQ_SETTINGS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_login -> {
                onLoginRequested()
            }
            R.id.action_logout -> {
                // Saves the domain setup before logging out, as onBackPressed also does.
                DashboardDomainService.save()
                logoutWithGetOverview(true)

            }
            R.id.action_agreements -> {
                startActivityForResult(DashboardConfigurationProvider.dashboardConfiguration?.getSelectAgreementIntent(this, true), REQ_SELECT_AGREEMENT)
            }
            R.id.action_settings -> {
                startActivityForResult(DashboardConfigurationProvider.dashboardConfiguration?.getSettingsIntent(this, null), REQ_SETTINGS)
            }
            else -> {
            }
        }
        // Returns true for every item, including ones that no branch handles.
        return true
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    override fun onFullScreenLayout() {
        // Collapses the app bar with animation so the content gets the full height.
        findViewById<AppBarLayout>(R.id.appbar).setExpanded(false, true)
    }

    /**
     * Keeps the selected domain, which onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(DATA_CURRENT_DOMAIN, mCurrentDomain)
    }

    override fun onDestroy() {
        super.onDestroy()
        GenericListener.unregisterListener(this, OnDashboardDomainsChanged::class.java)
        GenericListener.unregisterListener(this, OnLogoutListener::class.java)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the login request is handled. The first matching branch wins: opening settings if
        // enabled, then the fingerprint prompt, then a deep link.
        if (requestCode == REQ_CODE_LOGIN) {
            val config = DashboardConfigurationProvider.dashboardConfiguration
            if (config != null && config.isOpenSettingsEnabled) {
                openSettings(null)
            } else if (
                config != null
                && config.isPromptEnableFingerprintLogin
                && AbstractService.getSessionHandler().loginType != null
                && AbstractService.getSessionHandler().loginType != LoginType.BANKID_NO
            ) {
                // Ask about enabling fingerprint login
                showConfirmationDialog(
                    getString(R.string.firstLaunch_fingerprint_prompt_title),
                    getString(R.string.firstLaunch_fingerprint_prompt_text),
                    true,
                    R.string.firstLaunch_fingerprint_prompt_positive_action,
                    R.string.firstLaunch_fingerprint_prompt_negative_action,
                    R.string.firstLaunch_fingerprint_prompt_neutral_action,
                    REQ_DIALOGUE_FINGERPRINT_LOGIN
                )
            } else if (AbstractService.getSessionHandler().loginType != null) {
                // Reached when a login type exists but neither settings nor the fingerprint prompt
                // applies, for example a BANKID_NO login with the prompt enabled.
                MobilebankApplication.getMobilbankApplication().openDeepLinkIfAvailable()
            }
        }
    }

    override fun loggedOut(originalSession: SessionHandler) {
        Log.i("DashboardActivity", "loggedOut")
        // Update the menu on the UI thread
        mHandler.post { setupMenu() }
    }

    override fun onBackPressed() {
        // While logged in, Back first closes an expanded selector. Otherwise it saves and logs out
        // rather than leaving the screen.
        if (MobilebankApplication.isLoggedIn()) {
            if (mBottomSheetBehavior != null && mBottomSheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
                closeSelector()
                return
            }
            DashboardDomainService.save()
            logoutWithGetOverview(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDashboardDomainsChanged() {
        mHandler.post {
            setupMenu()
            // Clearing the selection makes the rebuild select the default domain instead of the
            // old page number, which may not exist in the new list.
            mCurrentDomain = DOMAIN_INVALID
            onDomainsLoaded()
        }
    }

    /**
     * Example: with no saved selection and the first default domain at index 2, selectedItem
     * becomes 3, the pager shows page 2 and tab 3 is selected. With no default domain, domain 1 is
     * used. A restored value of 2 skips the search and shows page 1 and tab 2.
     */
    fun onDomainsLoaded() {
        val domains = DashboardDomainService.dashboardDomains
        var selectedItem = mCurrentDomain
        if (selectedItem < 1) {
            selectedItem = 1
            // Select the first default domain, if any
            loop@ for (i in 0 until domains!!.size) {
                if (domains[i].isDefaultDomain!!) {
                    selectedItem = i + 1
                    break@loop
                }
            }
        }
        // A fresh adapter is built on every load, and domains are assigned before currentItem
        // is set. The one-based domain number is the zero-based page plus one, which is also its
        // tab position after the leading spacer tab.
        mViewPager!!.adapter = SdcPagerAdapter(supportFragmentManager, null, this).also { mSdcPagerAdapter = it }
        mSdcPagerAdapter!!.setDashboardDomains(domains)
        mViewPager!!.currentItem = selectedItem - 1
        mRecyclerView!!.setCurrentTab(selectedItem)
    }

    override fun questionOk(requestCode: Int) {
        super.questionOk(requestCode)
        if (mSdcPagerAdapter != null) {
            // Passes the dialog result on to the fragment on the current page, found by its pager
            // position.
            val currentFragment = mSdcPagerAdapter!!.getRegisteredFragment(mViewPager!!.currentItem)
            currentFragment!!.questionOk(requestCode)
        }
        if (requestCode == REQ_DIALOGUE_FINGERPRINT_LOGIN) {
            // The prompt is recorded as answered before settings opens at the fingerprint entry.
            DashboardConfigurationProvider.dashboardConfiguration?.setFlagUserPromptedForFingerprintLoginOnFirstLaunch()
            openSettings("SETTING_FINGERPRINT")
        }
    }

    override fun questionCancelled(requestCode: Int) {
        super.questionCancelled(requestCode)
        if (requestCode == REQ_DIALOGUE_FINGERPRINT_LOGIN) {
            // A cancelled prompt is recorded too, so both answers set the same flag.
            DashboardConfigurationProvider.dashboardConfiguration?.setFlagUserPromptedForFingerprintLoginOnFirstLaunch()
        }
    }

    override fun alertOk(requestCode: Int) {
        super.questionOk(requestCode)
        // Passes the alert result on to the fragment on the current page, as questionOk does.
        if (mSdcPagerAdapter != null) {
            val currentFragment = mSdcPagerAdapter!!.getRegisteredFragment(mViewPager!!.currentItem)
            currentFragment!!.alertOk(requestCode)
        }
    }

    /**
     * Each call replaces the whole contents of the sheet with a freshly inflated selector. Swiping
     * is blocked on both the pager and the tabs until closeSelector unblocks them.
     */
    override fun openSelector(adapter: DropzoneRecyclerAdapter<*>?, dropzoneDropListener: DropzoneDropListener?, title: Int) {
        val context: Context = this
        // Inflated with the sheet as parent for layout params but not attached, because the sheet
        // is cleared first and then given the view.
        val selector = LayoutInflater.from(context).inflate(R.layout.bottomsheet_selector_layout, mBottomSheet, false)

        val recyclerView = selector.findViewById<DropzoneRecyclerView>(R.id.bottomsheetRecyclerView)
        recyclerView.setDropzoneDropListener(dropzoneDropListener)
        // The activity is the parent drag listener, so drag start and end expand and hide this
        // sheet.
        recyclerView.setParentDragListener(this)
        recyclerView.addItemDecoration(RecyclerListItemDecoration(context, RecyclerView.VERTICAL))
        recyclerView.adapter = adapter

        selector.findViewById<Toolbar>(R.id.bottomsheetSelectorToolbar).setTitle(title)

        selector.findViewById<View>(R.id.bottomsheetCancel).setOnClickListener { closeSelector() }

        mBottomSheet!!.removeAllViews()
        mBottomSheet!!.addView(selector)

        mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED

        mViewPager!!.setBlockSwipe(true)
        mRecyclerView!!.setBlockSwipe(true)
    }

    override fun getTabTitleView(domainFragment: DomainFragment): View? {
        // The tab view is looked up at the page position of the given fragment, plus one for the
        // leading spacer tab.
        val position = mSdcPagerAdapter!!.getPosition(domainFragment)
        // Page 0 maps to tab 1 because of the spacer tab. A fragment not in the adapter gives -1,
        // so null is returned.
        return if (position < 0) null else mRecyclerView!!.getTabView(position + 1)
    }

    override fun closeSelector() {
        // Reverses openSelector: hides the sheet and lets both views swipe again.
        mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
        mViewPager!!.setBlockSwipe(false)
        mRecyclerView!!.setBlockSwipe(false)
    }

    override fun getMainLayoutResourceId(): Int {
        return R.layout.activity_dashboard
    }

    override fun onCounterBatchChanged() {
        // Refreshes the tab views, such as their counters. It does nothing before the first load
        // has created an adapter.
        mSdcPagerAdapter?.tabAdapter?.notifyDataSetChanged()
    }

    override fun onDragStarted(dragEvent: DragEvent): Boolean {
        // Expanding on drag start shows the drop zone. Returning true accepts the drag.
        mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
        return true
    }

    override fun onDragEnded(dragEvent: DragEvent): Boolean {
        // Hides the sheet and also unblocks swiping through closeSelector.
        mBottomSheetBehavior!!.state = BottomSheetBehavior.STATE_HIDDEN
        closeSelector()
        return true
    }

    /**
     * Every service configuration is reported as available.
     */
    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun isSecure(): Boolean {
        return false
    }

    override fun getTitleId(): Int {
        return 0
    }

    override fun onWidgetLayout() {
        // NOP
    }

    companion object {

        private val TAG = DashboardActivity::class.java.simpleName
        /**
         * Request codes that onActivityResult and the dialog callbacks use to tell results apart.
         */
        private val REQ_CODE_LOGIN = 9876
        private val REQ_DIALOGUE_FINGERPRINT_LOGIN = 4567
        private val REQ_SELECT_AGREEMENT = 6789
        private val REQ_SETTINGS = 8769
        private val TAG_APP_CONFIG_TASK_WORKER = "TAG_APP_CONFIG_TASK_WORKER"

        /**
         * Keys are prefixed with the class's simple name.
         */
        private val DATA_CURRENT_DOMAIN = DashboardActivity::class.java.simpleName + ".DATA_CURRENT_DOMAIN"
        private val EXTRA_DO_LOGIN = DashboardActivity::class.java.simpleName + ".EXTRA_DO_LOGIN"
        /**
         * Any value below 1 makes onDomainsLoaded search for a default domain, so -1 means no
         * selection.
         */
        private val DOMAIN_INVALID = -1

        @JvmStatic
        fun getLauncherIntent(context: Context, doLogin: Boolean): Intent {
            return Intent(context, DashboardActivity::class.java).also {
                it.putExtra(EXTRA_DO_LOGIN, doLogin)
            }
        }
    }

    override fun onLoginRequested() {
        // Tagged with REQ_CODE_LOGIN so its result goes through the settings, fingerprint and
        // deep-link chain in onActivityResult.
        startActivityForResult(DashboardConfigurationProvider.dashboardConfiguration?.getLoginForResultIntent(this), REQ_CODE_LOGIN)
    }

}
