/*
 * Shows ATMs and branches on a map page and a list page held in a two-page pager, with results
 * coming from a worker fragment that searches around a center point. onCreate checks location
 * permission first, and setup runs either right away (permission already granted) or once the
 * permission result arrives; setup wires up the worker, the pager adapter and any restored state.
 * When the map reports it has loaded, a center location is chosen and the worker started, and the
 * worker's done callback hands results to both fragments, picks a default filter and refreshes the
 * menu. The filter, the two empty flags and the subtitle are shared state, saved and restored
 * through the instance-state bundle.
 */
package dk.daldelia.android.findus

import android.Manifest
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.findus.model.Atm
import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.findus.service.FindUsAbstractService
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.util.MobilbankFragmentPagerAdapter

import java.util.ArrayList

/**
 * FindUs.
 */
class FindUsActivity : AbstractTaskActivity(), FindUsMapFragment.Callback, FindUsListFragment.Callback,
    FindUsWorker.Callback, FindUsInfoWindowClickDownstreamListener.Callback {
    /**
     * Created only in setup; the title, page and fragment getters dereference it with !!, so they
     * assume setup has already run.
     */
    private var adapter: FragmentAdapter? = null
    /**
     * Built when a fragment reports its query listener; this can happen before or after the
     * SearchView exists, so both paths call configureSearchViewListener.
     */
    private var onQueryTextListenerWrapper: OnQueryTextListenerWrapper? = null
    private var searchView: SearchView? = null
    /**
     * Found again by tag after recreation, so only one worker fragment is ever added by setup.
     */
    private var worker: FindUsWorker? = null
    private var menu: Menu? = null
    /**
     * Both flags start true, which keeps every filter, page and search item disabled until results
     * arrive.
     */
    private var atmsEmpty = true
    private var branchesEmpty = true

    /**
     * Current type that is to be displayed.
     */
    private var currentFilterType: FilterType? = null

    /**
     * Read when the pager creates its fragments and when choosing the search center, so it must be
     * settled before setup runs.
     */
    private var mIsUserLocationAllowed = false

    /**
     * Wraps the fragment's listener so a submitted query also clears the SearchView's focus before
     * being delegated; both calls require a non-null listener.
     */
    private inner class OnQueryTextListenerWrapper(private val listener: SearchView.OnQueryTextListener?) : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(query: String): Boolean {
            searchView!!.clearFocus()
            return listener!!.onQueryTextSubmit(query)
        }

        override fun onQueryTextChange(newText: String): Boolean {
            return listener!!.onQueryTextChange(newText)
        }
    }

    override fun getTitleId(): Int {
        return 0
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    override fun getPagerType(): AbstractTaskActivity.PagerType? {
        return AbstractTaskActivity.PagerType.Default
    }

    override fun isSecure(): Boolean {
        return false
    }

    /**
     * Reports the service as available whatever the configuration says.
     */
    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup is deferred until permission is known; on the non-granted branches it runs from
        // onRequestPermissionsResult instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            mIsUserLocationAllowed = true
            setup(savedInstanceState)
        } else {
            // When a rationale should be shown, the request itself is made only after the user
            // confirms the dialog (see alertOk).
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                onShowPermissionRationaleDialog()
            } else {
                onRequestLocationPermission()
            }
        }
    }

    private fun setup(savedInstanceState: Bundle?) {
        val fm = supportFragmentManager
        // Reuses an existing worker by tag so recreation does not add a second one;
        // commitAllowingStateLoss lets the add go through even when setup runs from a permission
        // callback after state was saved.
        worker = fm.findFragmentByTag(TAG_FINDUS_WORKER) as FindUsWorker?
        if (worker == null) {
            worker = FindUsWorker.newInstance()
            val ft = fm.beginTransaction()
            ft.add(worker!!, TAG_FINDUS_WORKER).commitAllowingStateLoss()
        }
        adapter = FragmentAdapter(supportFragmentManager)
        viewPager!!.adapter = adapter
        // Page 1 is the list; the extra comes from getLauncherIntent and defaults to the map page
        // (0).
        if (intent.getBooleanExtra(PARAM_FINDUS_START_IN_LISTMODE, false)) {
            viewPager!!.currentItem = 1
        }
        viewPager!!.setScrollable(false)
        viewPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Keeps the title in step with whichever page is current.
            override fun onPageSelected(position: Int) {
                setCorrectTitle()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Restores the filter and the empty flags so the menu and subtitle match the previous
        // instance without waiting for new results.
        if (savedInstanceState != null) {
            supportActionBar!!.subtitle = savedInstanceState.getCharSequence(DATA_FINDUS_TITLE)
            atmsEmpty = savedInstanceState.getBoolean(DATA_FINDUS_ATMS_EMPTY)
            branchesEmpty = savedInstanceState.getBoolean(DATA_FINDUS_BRANCHES_EMPTY)
            currentFilterType = savedInstanceState.getSerializable(DATA_FINDUS_FILTERTYPE) as FilterType?
        }
        // With a restored filter the subtitle is re-derived; with a null filter only the page
        // title is set.
        setCorrectTitle()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Kept so checkMenuVisibility can later toggle items outside menu creation.
        this.menu = menu
        menuInflater.inflate(R.menu.findus_menu, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu.findItem(R.id.search).getActionView() as SearchView
        if (searchView != null) {
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // Attaches the query listener now if a fragment already reported it; otherwise
            // queryTextListenerReady attaches it later.
            configureSearchViewListener()
        }
        checkMenuVisibility()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.findUsAtm -> {
                updateFilterType(FilterType.ATM)
                return true
            }
            R.id.findUsBranch -> {
                updateFilterType(FilterType.BRANCH)
                return true
            }
            R.id.findUsMap -> {
                // Switching pages changes which items are visible, so the menu is refreshed right
                // after.
                showMapFragment()
                checkMenuVisibility()
                return true
            }
            R.id.findUsList -> {
                showListFragment()
                checkMenuVisibility()
                return true
            }
            R.id.search -> {
                item.expandActionView()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called when the users filter changes. Then filtertype is set and fragment notified.
     *
     * @param callerType Type of filter which user has set
     */
    private fun updateFilterType(callerType: FilterType?) {
        // The ATM and branch items act as toggles: from ALL, tapping ATM gives ATM; tapping ATM
        // again returns to ALL; tapping BRANCH while on ATM gives BRANCH. A null caller type
        // resets to ALL.
        if (callerType == FilterType.BRANCH) {
            if (currentFilterType != FilterType.BRANCH) {
                // Show branches only.
                setCurrentFilterType(FilterType.BRANCH)
            } else if (currentFilterType == FilterType.BRANCH) {
                // Branches is selected already, so user has toggled it off again.
                // Show all then.
                setCurrentFilterType(FilterType.ALL)
            }
        } else if (callerType == FilterType.ATM) {
            if (currentFilterType != FilterType.ATM) {
                // Show ATM's only.
                setCurrentFilterType(FilterType.ATM)
            } else if (currentFilterType == FilterType.ATM) {
                // ATM's was selected already, so user has toggled it off again.
                // Show all then.
                setCurrentFilterType(FilterType.ALL)
            }
        } else {
            setCurrentFilterType(FilterType.ALL)
        }

        // Update listener.
        val fragment = adapter!!.getRegisteredFragment(viewPager!!.currentItem)
        if (fragment is FilterChangedListener) {
            fragment.onFilterChanged(currentFilterType)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The subtitle is saved as shown, so a restore keeps it even if the filter is null.
        outState.putCharSequence(DATA_FINDUS_TITLE, supportActionBar!!.subtitle)
        outState.putBoolean(DATA_FINDUS_ATMS_EMPTY, atmsEmpty)
        outState.putBoolean(DATA_FINDUS_BRANCHES_EMPTY, branchesEmpty)
        outState.putSerializable(DATA_FINDUS_FILTERTYPE, currentFilterType)
    }

    /**
     * Check availability of menuitems.
     */
    private fun checkMenuVisibility() {
        // Items are disabled only when neither ATMs nor branches were found; one non-empty list is
        // enough to enable them.
        val enabled = if (atmsEmpty && branchesEmpty) false else true
        menu!!.findItem(R.id.findUsAtm).isEnabled = enabled
        menu!!.findItem(R.id.findUsBranch).isEnabled = enabled
        menu!!.findItem(R.id.findUsList).isEnabled = enabled
        menu!!.findItem(R.id.findUsMap).isEnabled = enabled
        menu!!.findItem(R.id.search).isEnabled = enabled

        // Page 0 (map) offers the switch to the list and hides the search, collapsing it if open;
        // page 1 (list) offers the switch back to the map and shows the search.
        if (viewPager!!.currentItem == 0) {
            menu!!.findItem(R.id.findUsList).isVisible = true
            menu!!.findItem(R.id.findUsMap).isVisible = false
            menu!!.findItem(R.id.search).let {
                it.isVisible = false
                it.collapseActionView()
            }
        } else {
            menu!!.findItem(R.id.findUsList).isVisible = false
            menu!!.findItem(R.id.findUsMap).isVisible = true
            menu!!.findItem(R.id.search).isVisible = true
        }
        // The ATM and branch filters are shown only when both kinds were found; with, say, 3 ATMs
        // and no branches, done has already fixed the filter to ATM and both toggles stay hidden.
        menu!!.findItem(R.id.findUsAtm).isVisible = !atmsEmpty && !branchesEmpty
        menu!!.findItem(R.id.findUsBranch).isVisible = !atmsEmpty && !branchesEmpty
    }

    /**
     * Set the new current filtertype and update title.
     *
     * @param filterType Type to set as current.
     */
    private fun setCurrentFilterType(filterType: FilterType?) {
        currentFilterType = filterType
        setCorrectTitle()
    }

    /**
     * Set the title based on active tab and/or filter.
     */
    private fun setCorrectTitle() {
        // A null filter, as before the first results, leaves the subtitle unchanged.
        if (currentFilterType == FilterType.ATM) {
            supportActionBar!!.setSubtitle(R.string.findus_atms_action)
        } else if (currentFilterType == FilterType.BRANCH) {
            supportActionBar!!.setSubtitle(R.string.findus_branches_action)
        } else if (currentFilterType == FilterType.ALL) {
            // both branches & atm's
            supportActionBar!!.setSubtitle(R.string.findus_mapAndList_title)
        }

        // The title always follows the current page, independent of the filter.
        title = adapter!!.getPageTitle(viewPager!!.currentItem)
    }

    /**
     * Handle back button override so the list tab always returns
     * to the mapfragment.
     */
    override fun onBackPressed() {
        // On the list page, back returns to the map instead of leaving the screen.
        if (viewPager!!.currentItem == 1) {
            showMapFragment()
            checkMenuVisibility()
        } else {
            super.onBackPressed()
        }
    }

    override fun onMapLoaded() {
        // The indicator stays up until the worker's done callback hides it.
        showProgressIndicator()
        val location: Location?
        location = if (mIsUserLocationAllowed) {
            FindUsHelper.getLastBestLocation(
                getSystemService(Context.LOCATION_SERVICE) as LocationManager
            )
        } else {
            null
        }

        // Falls back to the fixed country location when permission was denied or no last known
        // location exists, so the worker always gets a center point.
        val centerLocation = location ?: FindUsHelper.locationForCountry
        worker!!.startWorker(centerLocation.latitude, centerLocation.longitude)
    }

    /**
     * Show rational dialog for why we need the permission.
     */
    fun onShowPermissionRationaleDialog() {
        // The request code is passed so alertOk can tell this dialog's confirmation apart from
        // others.
        showAlertDialog(
            getString(R.string.findus_permission_location_rationale_title),
            getString(
                R.string.findus_permission_location_rationale_label,
                MobilebankConfiguration.getInstance().applicationName
            ),
            PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE
        )
    }

    fun onRequestLocationPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
    }

    /**
     * Confirming the rationale dialog leads straight to the system permission request.
     */
    override fun alertOk(requestCode: Int) {
        if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE) {
            onRequestLocationPermission()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_ACCESS_FINE_LOCATION -> {
                // An empty result array, as when the request is interrupted, counts as denied;
                // setup runs either way, so the screen works without location by using the
                // fallback center.
                mIsUserLocationAllowed = grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                setup(null)
            }
        }
    }

    private fun showMapFragment() {
        viewPager!!.currentItem = 0
        // The map gets the current filter each time it is shown, because updateFilterType only
        // notifies the page that was visible then.
        mapFragment.onFilterChanged(currentFilterType)
        title = adapter!!.getPageTitle(0)
        searchView!!.clearFocus()
    }

    private fun showListFragment() {
        viewPager!!.currentItem = 1
        listFragment.onFilterChanged(currentFilterType)
        title = adapter!!.getPageTitle(1)
    }

    /**
     * Called by the worker when the search finishes; results go to both fragments even though only
     * one page is visible.
     */
    override fun done(atms: ArrayList<Atm>?, branches: ArrayList<Branch>?, error: FindUsAbstractService.ErrorEnum?) {
        hideProgressIndicator()
        mapFragment.done(atms, branches)
        listFragment.done(atms, branches)
        // A null list and an empty list are treated the same.
        atmsEmpty = atms == null || atms.isEmpty()
        branchesEmpty = branches == null
                || branches.isEmpty()

        // Set default FILTERTYPE depending on what was found.
        if (atmsEmpty && !branchesEmpty) {
            setCurrentFilterType(FilterType.BRANCH)
        } else if (!atmsEmpty && branchesEmpty) {
            setCurrentFilterType(FilterType.ATM)
        } else if (!atmsEmpty && !branchesEmpty) {
            setCurrentFilterType(FilterType.ALL)
        }
        checkMenuVisibility()
        // Re-showing the list passes it the filter just chosen, since it was not the page told
        // through updateFilterType.
        if (viewPager!!.currentItem == 1) {
            showListFragment()
        }
    }

    override fun errorDismissed(requestCode: Int, errorCode: Int) {
        super.errorDismissed(requestCode, errorCode)
        // Dismissing an error closes the screen rather than leaving an empty map.
        finish()
    }

    private val listFragment: FindUsListFragment
        get() {
            // Position 1 is the list and position 0 the map, matching the order in
            // FragmentAdapter.getItem.
            val pos = 1
            return adapter!!.getRegisteredFragment(pos) as FindUsListFragment
        }
    private val mapFragment: FindUsMapFragment
        get() {
            val pos = 0
            return adapter!!.getRegisteredFragment(pos) as FindUsMapFragment
        }

    /**
     * Triggered by a selection in the list or map; it switches to the map and moves it to the
     * chosen place, so name must not be null.
     */
    override fun onAtmOrBranchSelected(name: String?, latitude: Float, longitude: Float, type: FindUsAbstractService.TypeEnum?) {

        // Show map tab.
        showMapFragment()
        val mapFragment = mapFragment
        mapFragment.onFilterChanged(currentFilterType)
        mapFragment.moveTo(name!!, latitude, longitude, type)
        checkMenuVisibility()
        searchView!!.clearFocus()
    }

    /**
     * Opens the branch detail screen, passing the branch together with the image bytes supplied by
     * the caller.
     */
    override fun onInfoClickedOpenBranchDetails(branch: Branch?, bitmapBytes: ByteArray?) {
        startActivity(
            FindUsBranchDetailActivity.getLauncherIntent(
                this,
                bitmapBytes,
                branch
            )
        )
    }

    /**
     * Fragments receive the permission flag at creation, so its value at setup time is what they
     * see.
     */
    private inner class FragmentAdapter(fm: FragmentManager) : MobilbankFragmentPagerAdapter<AbstractTaskFragment?>(fm) {
        override fun getItem(position: Int): Fragment {
            return if (position == 0) FindUsMapFragment.newInstance(mIsUserLocationAllowed) else FindUsListFragment.newInstance(
                mIsUserLocationAllowed
            )
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> resources.getString(R.string.findus_map_title)
                1 -> resources.getString(R.string.findus_list_title)
                else -> ""
            }
        }
    }

    /**
     * Both the SearchView and the wrapper must exist; whichever appears second triggers the
     * hookup.
     */
    private fun configureSearchViewListener() {
        if (searchView != null && onQueryTextListenerWrapper != null) {
            searchView!!.setOnQueryTextListener(onQueryTextListenerWrapper)
        }
    }

    /**
     * When this mehod is called by the map/list fragment its queryTextListener has been created
     * so lets hook up the searchview action with its listener handler.
     */
    override fun queryTextListenerReady(onQueryTextListener: SearchView.OnQueryTextListener?) {
        // Replaces any earlier wrapper, so the most recently ready fragment handles queries.
        onQueryTextListenerWrapper = OnQueryTextListenerWrapper(onQueryTextListener)
        configureSearchViewListener()
    }

    /**
     * Crappy little enums.
     */
    enum class FilterType {
        /**
         * ALL shows both kinds; ATM and BRANCH restrict to one.
         */
        ALL, ATM, BRANCH
    }

    companion object {

        /**
         * Distinct codes keep the system permission result separate from the rationale dialog's
         * confirmation in alertOk.
         */
        protected const val PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 857
        private const val PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE = 858
        private const val TAG_FINDUS_WORKER = "TAG_FINDUS_WORKER"
        /**
         * Keys are prefixed with the class name to avoid clashing with other keys in the same
         * bundle or intent.
         */
        private val DATA_FINDUS_TITLE = FindUsActivity::class.java.name + "DATA_FINDUS_TITLE"
        private val DATA_FINDUS_ATMS_EMPTY = FindUsActivity::class.java.name + "DATA_FINDUS_ATMS_EMPTY"
        private val DATA_FINDUS_BRANCHES_EMPTY = FindUsActivity::class.java.name + "DATA_FINDUS_BRANCHES_EMPTY"
        private val DATA_FINDUS_FILTERTYPE = FindUsActivity::class.java.name + "DATA_FINDUS_FILTERTYPE"
        private val PARAM_FINDUS_START_IN_LISTMODE = FindUsActivity::class.java.name + "PARAM_FINDUS_START_IN_LISTMODE"
        @JvmStatic
        fun getLauncherIntent(context: Context?, startInListMode: Boolean): Intent {
            val intent = Intent(context, FindUsActivity::class.java)
            intent.putExtra(PARAM_FINDUS_START_IN_LISTMODE, startInListMode)
            return intent
        }

        /**
         * Get the Intent needed for launching this Activity.
         *
         * @return the launcher Intent
         */
        @JvmStatic
        fun getLauncherIntent(context: Context?): Intent {
            // Without the extra, setup reads false and the screen opens on the map page.
            return Intent(context, FindUsActivity::class.java)
        }
    }
}
