/*
 * Shows ATMs and branches as clustered markers on a small Google map embedded in a dashboard
 * widget. On resume, or when the widget becomes visible, it checks the fine-location permission
 * and either shows a rationale dialog, requests the permission, or calls setupMapView.
 * setupMapView adds or reuses a tagged SupportMapFragment in the parent fragment's child manager.
 * Once the map is ready, it shows the lists already loaded or fetches them through FindUsService.
 * displayMap and refreshMap rebuild the Clusterkraf input points for a filter and frame the camera
 * on the user and a closest marker, or fall back to a country view. The closest ATM and branch are
 * kept across state saves in the widget bundle.
 */
package dk.daldelia.android.findus

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.twotoasters.clusterkraf.Clusterkraf
import com.twotoasters.clusterkraf.InputPoint
import com.twotoasters.clusterkraf.Options
import dk.daldelia.android.GenericDialog
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.findus.model.Atm
import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.findus.service.FindUsService
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetAction
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.widget.AbstractWidget

class FindusWidget(channel: String, expanded: Boolean, arguments: Map<String, Any>?) : AbstractWidget(channel, expanded, arguments) {
	companion object {
		/**
		 * Tag used both to add the map fragment and to look it up again, so setupMapView and
		 * onPause work on the same instance.
		 */
		private val TAG_MAP_FRAGMENT = FindusWidget::class.java.name + ".TAG_MAP_FRAGMENT"

		/**
		 * Request code sent with requestPermissions and matched in onRequestPermissionsResult.
		 */
		private val PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 855

		/**
		 * Request code of the rationale dialog, which alertOk and closeDialog match to tell it
		 * apart from other dialogs.
		 */
		private val PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE = 856

		/**
		 * Bundle keys for the closest ATM and branch, written in onSaveWidgetInstanceState and
		 * read back in onWidgetCreated.
		 */
		private val DATA_FINDUS_CLOSESTATM = FindUsActivity::class.java.name + "DATA_FINDUS_CLOSESTATM"
		private val DATA_FINDUS_CLOSESTBRANCH = FindUsActivity::class.java.name + "DATA_FINDUS_CLOSESTBRANCH"

	}

	private var mMapFragment: SupportMapFragment? = null
	private var mGoogleMap: GoogleMap? = null
	/**
	 * Points handed to Clusterkraf. setInputPoints rebuilds this list from scratch on every
	 * display or filter change.
	 */
	private var mInputPoints: ArrayList<InputPoint>? = null
	/**
	 * Created by startClusterkraf once a map and points exist. refreshMap swaps its points through
	 * replace, so it must already exist when a footer filter is tapped.
	 */
	private var mClusterkraf: Clusterkraf? = null
	/**
	 * Both lists stay null until the service succeeds. setupMapView skips the reload only when
	 * both are non-null.
	 */
	internal var mAtms: ArrayList<Atm>? = null
	internal var mBranches: ArrayList<Branch>? = null
	/**
	 * Filled by calculateClosestMarkers. getClosestMarker dereferences these with !!, so a
	 * single-type filter needs its closest item set before the camera is framed.
	 */
	private var mClosestAtm: Atm? = null
	private var mClosestBranch: Branch? = null
	/**
	 * When true, onPause leaves the map fragment in place. onWidgetCreated resets it.
	 */
	private var mOnSaveInstanceStateCalled = false
	/**
	 * Stops onResume from starting the permission flow a second time when the system permission
	 * dialog closes and the widget resumes again.
	 */
	private var mUserPromptedForPermission: Boolean = false


	/**
	 * The three filter items redraw the markers through refreshMap. The list and fullscreen items
	 * launch FindUsActivity, the list one with true as the extra argument. Unknown ids return
	 * false so the click is reported as unhandled.
	 */
	private val mOnMenuItemClickListener = Toolbar.OnMenuItemClickListener { menuItem ->
		when (menuItem.itemId) {
			R.id.findus_widget_action_branches -> refreshMap(MapMarkerFilters.BRANCHES_ONLY)
			R.id.findus_widget_action_atms_and_branches -> refreshMap(MapMarkerFilters.ATMS_AND_BRANCHES)
			R.id.findus_widget_action_atms -> refreshMap(MapMarkerFilters.ATMS_ONLY)
			R.id.findus_widget_action_list -> {
				val listIntent = FindUsActivity.getLauncherIntent(parentFragment.activity, true)
				parentFragment.requireActivity().startActivity(listIntent)
			}
			R.id.findus_widget_action_fullscreen -> {
				val intent = FindUsActivity.getLauncherIntent(parentFragment.activity)
				parentFragment.requireActivity().startActivity(intent)
			}
			else -> return@OnMenuItemClickListener false
		}
		return@OnMenuItemClickListener true
	}


	// A branch's info window opens its details, as in FindUsActivity.
	private var mInfoWindowListener: FindUsInfoWindowClickDownstreamListener.Callback? = object : FindUsInfoWindowClickDownstreamListener.Callback {
		override fun onInfoClickedOpenBranchDetails(branch: Branch?, bitmapBytes: ByteArray?) {
			parentFragment.requireActivity().startActivity(FindUsBranchDetailActivity.getLauncherIntent(parentFragment.activity, bitmapBytes, branch))
		}
	}


	/**
	 * Created in onWidgetCreated and read with !! by setupOptions and pixelDistanceToJoinCluster,
	 * so clustering relies on onWidgetCreated having run first.
	 */
	private var mOptionsParameters: OptionsParameters? = null

	override fun onCreateView(parent: ViewGroup, savedInstanceState: Bundle?): View {
		val inflater = LayoutInflater.from(context)
		// attachToRoot is false; the inflated view is returned for the caller to place in parent.
		return inflater.inflate(R.layout.findus_widget, parent, false)
	}

	override fun onWidgetCreated(savedInstanceState: Bundle?) {
		super.onWidgetCreated(savedInstanceState)

		// Cleared so a widget created again after a state save will once more remove its map
		// fragment on pause.
		mOnSaveInstanceStateCalled = false

		// On restore only the closest items come back. The lists are still null at this point, so
		// updateFooterMenu hides every filter and list item until data loads.
		if (savedInstanceState != null) {
			mClosestAtm = savedInstanceState.getSerializable(DATA_FINDUS_CLOSESTATM) as Atm?
			mClosestBranch = savedInstanceState.getSerializable(DATA_FINDUS_CLOSESTBRANCH) as Branch?
			updateFooterMenu()
		}

		// Only created when missing, so parameters survive repeated onWidgetCreated calls on the
		// same instance.
		if (mOptionsParameters == null) {
			mOptionsParameters = OptionsParameters()
		}
	}

	override fun onSaveWidgetInstanceState(outState: Bundle) {
		super.onSaveWidgetInstanceState(outState)
		mOnSaveInstanceStateCalled = true

		outState.putSerializable(DATA_FINDUS_CLOSESTATM, mClosestAtm)
		outState.putSerializable(DATA_FINDUS_CLOSESTBRANCH, mClosestBranch)
	}

	override fun onResume() {
		super.onResume()

		// closeDialog cancels a rationale dialog that is still showing. In that case the flag is
		// cleared so the permission flow below runs again.
		if (closeDialog(PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE)) {
			// We set this back to false if the user aborted the AlertDialog after denying us the permission request
			mUserPromptedForPermission = false
		}

		// The permission flow only starts in the default domain and only once per prompt.
		// Otherwise the map is set up directly, and location features follow whatever permission
		// is already granted.
		if (isWidgetInDefaultDomain() && !mUserPromptedForPermission) {
			// Set this to true, or else it will prompt for access again after the runtime permission dialog is dismissed
			mUserPromptedForPermission = true
			checkPermissionsAndSetupMapView()
		} else {
			setupMapView()
		}

	}


	override fun onPause() {
		super.onPause()
		// After a state save the fragment transaction is skipped.
		if (mOnSaveInstanceStateCalled) {
			return
		}

		val childFragmentManager = parentFragment.childFragmentManager

		mMapFragment = childFragmentManager.findFragmentByTag(TAG_MAP_FRAGMENT) as SupportMapFragment?
		if (mMapFragment != null) {
			// Removing the fragment makes the next setupMapView create a fresh one.
			// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once
			// state has been saved.
			childFragmentManager.beginTransaction().remove(mMapFragment!!).commitAllowingStateLoss()
		}
	}

	/**
	 * Only grantResults[0] is checked because a single permission is requested. A denial leaves
	 * the map unset until the next resume or visibility change.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

		// Only launch the map view if they accepted our permissions request
		if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION
				&& grantResults.isNotEmpty()
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setupMapView()
		}
	}


	/*
	This method gets called every time the widget is being brought into the visible area of the screen.
	 */
	override fun onVisible() {
		// Unlike onResume, there is no mUserPromptedForPermission guard here, so each time the
		// widget becomes visible without permission the flow may prompt again.
		checkPermissionsAndSetupMapView()
	}


	private fun loadAtmAndBranchList(location: Location) {

		// Returns while a load is marked running, so repeated resumes do not start overlapping
		// requests. running() is called before the request, and done() is forwarded from the
		// listener.
		if (isRunning) {
			return
		}

		// This is still being passed as a click listener (even though it is not a click listener by function) for error.
		val onAtmAndBranchListError = View.OnClickListener { loadAtmAndBranchList(location) }

		running()
		FindUsService.getAtmAndBranchList(object : WidgetResponseListener<FindUsDataHolder>(this, onAtmAndBranchListError) {
			override fun done() {
				this@FindusWidget.done()
			}

			override fun success(findUsDataHolder: FindUsDataHolder?) {
				// A null holder leaves both lists null. displayMap then finds no markers and only
				// centres the camera.
				mAtms = findUsDataHolder?.atmList
				mBranches = findUsDataHolder?.branchList

				updateFooterMenu()
				// A fresh load always shows both types, whichever filter was picked before.
				displayMap(MapMarkerFilters.ATMS_AND_BRANCHES, location)
			}
		}, location)
	}

	private fun setupMapView() {
		val childFragmentManager = parentFragment.childFragmentManager
		mMapFragment = childFragmentManager.findFragmentByTag(TAG_MAP_FRAGMENT) as SupportMapFragment?

		if (mMapFragment == null) {
			// Setup our options
			val options = GoogleMapOptions()
			// With scroll and zoom gestures off, the map can only be zoomed with the on-screen
			// buttons, not panned or pinched.
			options.ambientEnabled(false)
					.compassEnabled(false)
					.mapToolbarEnabled(true)
					.zoomControlsEnabled(true)
					.zoomGesturesEnabled(false)
					.scrollGesturesEnabled(false)

			// Create our MapFragment since it didn't exist yet
			mMapFragment = SupportMapFragment.newInstance(options)
			childFragmentManager.beginTransaction().add(R.id.mapContainer, mMapFragment!!, TAG_MAP_FRAGMENT).commitAllowingStateLoss()
		}

		// Runs for both new and reused fragments. The callback may arrive later, once the map is
		// ready.
		mMapFragment!!.getMapAsync { googleMap ->
			mGoogleMap = googleMap

			googleMap.uiSettings.isMyLocationButtonEnabled = false
			// The my-location dot follows the current permission, while its camera button stays
			// hidden.
			googleMap.isMyLocationEnabled = isUserLocationPermissionGranted
			// Limit how far the camera may zoom in
			googleMap.setOnCameraChangeListener { position ->
				if (position.zoom > 18f) {
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(18f))
				}
			}

			// Read once and passed on, so displaying and loading use the same location.
			val location = location

			// Reuse already loaded markers, otherwise fetch them
			if (mAtms != null && mBranches != null) {
				displayMap(MapMarkerFilters.ATMS_AND_BRANCHES, location)
			} else {
				loadAtmAndBranchList(location)
			}
		}
	}

	/**
	 * Uses the last known location only with permission. Without permission, or with no last fix,
	 * it falls back to FindUsHelper.locationForCountry.
	 */
	private val location: Location
		get() {
			// Only try to get the last best location, if we've been granted the Android user permission
			val lastBestLocation = if (isUserLocationPermissionGranted) FindUsHelper.getLastBestLocation(locationManager) else null

			// Navigate to country center because we don't have access to the user location
			return lastBestLocation ?: FindUsHelper.locationForCountry
		}

	/**
	 * With markers, it builds points for the filter, restarts clustering and defers camera framing
	 * to map load. Without markers, it only centres the camera on the given location.
	 */
	fun displayMap(mapMarkerFilter: MapMarkerFilters, location: Location) {
		val locationLatLng = LatLng(location.latitude, location.longitude)

		if (isMarkersAvailable) {
			setInputPoints(mapMarkerFilter)
			startClusterkraf()

			// Deferred because a bounds update built without a size needs the map laid out first.
			mGoogleMap!!.setOnMapLoadedCallback {
				// User framing needs both the permission and an enabled GPS provider. Otherwise
				// the camera centres on the location at the country zoom.
				if (isUserLocationPermissionGranted && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// Distances are refreshed first because getCameraUpdate picks the closest
					// items from them.
					reCalculateDistances(location)
					mGoogleMap!!.animateCamera(getCameraUpdate(locationLatLng, mapMarkerFilter))

				} else {
					val zoom = FindUsHelper.zoomLevelForCountry
					mGoogleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, zoom))
				}
			}
		} else {
			displayMapNoMarkers(locationLatLng)
		}
	}

	/**
	 * Builds bounds around the user and one marker with 20 px padding. For example, a user with a
	 * branch 2 km away gets both points on screen.
	 */
	private fun getCameraUpdate(userLatLngLocation: LatLng, mapMarkerFilter: MapMarkerFilters): CameraUpdate {

		calculateClosestMarkers()

		val userLocationBuilder = LatLngBounds.Builder()
		userLocationBuilder.include(userLatLngLocation)

		val markerLocation = getClosestMarker(mapMarkerFilter)
		userLocationBuilder.include(markerLocation)

		val cityPadding = 20
		return CameraUpdateFactory.newLatLngBounds(userLocationBuilder.build(), cityPadding)
	}

	private fun getClosestMarker(mapMarkerFilter: MapMarkerFilters): LatLng {
		// A single-type filter uses that type's closest item; the combined filter takes the nearer
		// of the two.
		return when (mapMarkerFilter) {
			MapMarkerFilters.ATMS_ONLY -> LatLng(mClosestAtm!!.latitude.toDouble(), mClosestAtm!!.longitude.toDouble())
			MapMarkerFilters.BRANCHES_ONLY -> LatLng(mClosestBranch!!.latitude.toDouble(), mClosestBranch!!.longitude.toDouble())
			MapMarkerFilters.ATMS_AND_BRANCHES -> locationOfClosestMarker
		}
	}

	private fun setInputPoints(mapMarkerFilter: MapMarkerFilters) {
		mInputPoints = ArrayList()
		when (mapMarkerFilter) {
			MapMarkerFilters.BRANCHES_ONLY -> addBranchPointsToList()
			MapMarkerFilters.ATMS_ONLY -> addAtmPointsToList()
			else -> {
				addAtmPointsToList()
				addBranchPointsToList()
			}

		}
	}

	private fun addAtmPointsToList() {
		// Add the atm points to the input list
		for (atm in mAtms!!) {
			val latLng = LatLng(atm.latitude.toDouble(), atm.longitude.toDouble())
			// Needs mAtms non-null and mInputPoints created by setInputPoints. Each point carries
			// its model object alongside the position.
			mInputPoints!!.add(InputPoint(latLng, atm))
		}
	}

	private fun addBranchPointsToList() {
		// Add the branch points to the input list
		for (branch in mBranches!!) {
			val latLng = LatLng(branch.latitude.toDouble(), branch.longitude.toDouble())
			mInputPoints!!.add(InputPoint(latLng, branch))
		}
	}

	fun updateFooterMenu() {
		// Example: 3 ATMs and no branches shows the ATM and list items but hides the branch and
		// combined items.
		widgetToolbar.menu.findItem(R.id.findus_widget_action_atms).isVisible = mAtms != null && mAtms!!.size > 0
		widgetToolbar.menu.findItem(R.id.findus_widget_action_branches).isVisible = mBranches != null && mBranches!!.size > 0
		widgetToolbar.menu.findItem(R.id.findus_widget_action_atms_and_branches).isVisible = mAtms != null && mAtms!!.size > 0 && mBranches != null && mBranches!!.size > 0
		// The list item shows when either type has at least one entry.
		widgetToolbar.menu.findItem(R.id.findus_widget_action_list).isVisible = mAtms != null && mAtms!!.size > 0 || mBranches != null && mBranches!!.size > 0

	}

	private val isMarkersAvailable: Boolean
		get() = (if (mAtms == null) 0 else mAtms!!.size) + (if (mBranches == null) 0 else mBranches!!.size) > 0

	private fun displayMapNoMarkers(latLng: LatLng) {

		// Zoom 12 around the user when permission is granted, otherwise the country zoom level.
		val zoomLevel = if (isUserLocationPermissionGranted) 12 else FindUsHelper.zoomLevelForCountry

		val cameraPosition = CameraPosition.Builder()
				.target(latLng)
				.zoom(zoomLevel.toFloat())
				.build()
		mGoogleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
	}


	private val locationOfClosestMarker: LatLng
		get() {
			if (mClosestAtm != null) {
				// The ATM wins only when strictly nearer, so equal distances pick the branch. It
				// also needs the closest ATM's distance to be set.
				if (mClosestBranch == null || mClosestAtm!!.distance!!.compareTo(mClosestBranch!!.distance) < 0) {
					return LatLng(mClosestAtm!!.latitude.toDouble(), mClosestAtm!!.longitude.toDouble())
				}
			}
			return if (mClosestBranch != null) {
				LatLng(mClosestBranch!!.latitude.toDouble(), mClosestBranch!!.longitude.toDouble())
			} else if (mClosestAtm != null) {
				LatLng(mClosestAtm!!.latitude.toDouble(), mClosestAtm!!.longitude.toDouble())
			} else {
				// Only reached when neither closest item is set.
				LatLng(0.0, 0.0)
			}

		}

	/**
	 * Run on every framing, so the result reflects the distances written just before by
	 * reCalculateDistances.
	 */
	private fun calculateClosestMarkers() {

		// Update individual closest markers
		mClosestAtm = FindUsHelper.findClosestMarker(mAtms) as Atm?

		mClosestBranch = FindUsHelper.findClosestMarker(mBranches) as Branch?
	}

	override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
		// Always true; whether the widget shows is decided in isWidgetAvailable from the isFindUs
		// flag.
		return true
	}

	override fun getTitle(): CharSequence = context.getString(titleResourceId)

	val titleResourceId: Int
		get() = R.string.findus_title

	override fun isSecure(): Boolean {
		return false
	}

	override fun isWidgetAvailable(operationalStatusConfiguration: WidgetServiceConfigurationModel): Boolean {
		return operationalStatusConfiguration.isFindUs
	}

	override fun getWidgetFooterMenuResourceId(): Int {
		return R.menu.findus_widget_bottom
	}

	override fun getWidgetFooterOnMenuItemClickListener(): Toolbar.OnMenuItemClickListener {
		return mOnMenuItemClickListener
	}

	/**
	 * One action that launches FindUsActivity under the widget title. getOverviewCount returns -1
	 * for every overview.
	 */
	override fun getWidgetActions(context: Context): ArrayList<WidgetAction>? {
		val actions = ArrayList<WidgetAction>()

		actions.add(object : WidgetAction {
			override fun getAction(): Intent {
				return FindUsActivity.getLauncherIntent(context)
			}

			override fun getlabel(): CharSequence {
				return context.resources.getString(titleResourceId)
			}

			override fun getOverviewCount(overview: Overview): Int {
				return -1
			}

		})

		return actions
	}

	override fun alertOk(requestCode: Int) {
		// Only an OK on the rationale dialog starts the system permission request; other request
		// codes are ignored.
		if (requestCode == PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE) {
			requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
		}
	}

	/**
	 * Three paths: set up the map when granted, explain first when the platform asks for a
	 * rationale, or request the permission directly.
	 */
	private fun checkPermissionsAndSetupMapView() {
		if (isUserLocationPermissionGranted) {
			setupMapView()
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(taskActivity,
						Manifest.permission.ACCESS_FINE_LOCATION)) {
			showAlertDialog(context.getString(R.string.findus_permission_location_rationale_title),
					context.getString(R.string.findus_permission_location_rationale_label, MobilebankConfiguration.getInstance().applicationName),
					PERMISSION_REQUEST_ACCESS_FINE_LOCATION_RATIONALE)

		} else {
			requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_ACCESS_FINE_LOCATION)
		}
	}

	private fun startClusterkraf() {

		// The old instance is cleared before the checks, so with zero points the map is left
		// without markers.
		if (mClusterkraf != null) {
			mClusterkraf!!.clear()
		}

		if (mGoogleMap == null || mInputPoints == null || mInputPoints!!.size <= 0) {
			return
		}

		val options = Options()
		setupOptions(options)

		mClusterkraf = Clusterkraf(mGoogleMap, options, mInputPoints)
	}

	private fun setupOptions(options: Options) {
		options.setPixelDistanceToJoinCluster(pixelDistanceToJoinCluster)
		// Every value comes from mOptionsParameters, so it must have been created in
		// onWidgetCreated.
		options.setZoomToBoundsAnimationDuration(mOptionsParameters!!.zoomToBoundsAnimationDuration)
		options.setShowInfoWindowAnimationDuration(mOptionsParameters!!.showInfoWindowAnimationDuration)
		options.setExpandBoundsFactor(mOptionsParameters!!.expandBoundsFactor)
		options.setSinglePointClickBehavior(mOptionsParameters!!.singlePointClickBehavior)
		options.setClusterClickBehavior(mOptionsParameters!!.clusterClickBehavior)
		options.setClusterInfoWindowClickBehavior(mOptionsParameters!!.clusterInfoWindowClickBehavior)

		// Uses the application context, not the activity, for the marker chooser and the
		// info-window listener.
		options.setMarkerOptionsChooser(FindUsMarkerOptionsChooser(taskActivity.applicationContext))

		options.setOnInfoWindowClickDownstreamListener(
				FindUsInfoWindowClickDownstreamListener(taskActivity.applicationContext, mInfoWindowListener!!, mGoogleMap!!)
		)

	}

	private val pixelDistanceToJoinCluster: Int
		get() = convertDeviceIndependentPixelsToPixels(mOptionsParameters!!.dipDistanceToJoinCluster)

	/**
	 * Example: 75 dp at density 2.0 gives 150 px. At density 1.5, 112.5 rounds to 113.
	 */
	private fun convertDeviceIndependentPixelsToPixels(dip: Int): Int {
		val displaymetrics = DisplayMetrics()
		taskActivity.windowManager.defaultDisplay.getMetrics(displaymetrics)
		val density = displaymetrics.density
		return Math.round(dip * density)
	}

	/**
	 * Markers always change, but the camera only moves with permission. Without permission the
	 * view stays where it was.
	 */
	private fun refreshMap(mapMarkerFilter: MapMarkerFilters) {
		val location = location
		val locationLatLng = LatLng(location.latitude, location.longitude)

		setInputPoints(mapMarkerFilter)
		mClusterkraf!!.replace(mInputPoints)

		if (isUserLocationPermissionGranted) {
			reCalculateDistances(location)
			mGoogleMap!!.animateCamera(getCameraUpdate(locationLatLng, mapMarkerFilter))
		}
	}

	private val isUserLocationPermissionGranted: Boolean
		get() = context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

	private val locationManager: LocationManager
		get() = parentFragment.activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

	/**
	 * Writes each item's distance from the given location into the model objects, which the
	 * closest-marker lookup then reads.
	 */
	private fun reCalculateDistances(location: Location) {

		// Update all the Atms distances
		if (mAtms != null) {
			// With size 0 the range 0..-1 is empty, so an empty list does nothing.
			for (i in 0..mAtms!!.size - 1) {
				mAtms!![i].distance = FindUsHelper.calculateDistanceFromMeTo(location.latitude, location.longitude, mAtms!![i].latitude.toDouble(), mAtms!![i].longitude.toDouble())
			}
		}

		// Update all the Branches distances
		if (mBranches != null) {
			for (i in 0..mBranches!!.size - 1) {
				mBranches!![i].distance = FindUsHelper.calculateDistanceFromMeTo(location.latitude, location.longitude, mBranches!![i].latitude.toDouble(), mBranches!![i].longitude.toDouble())
			}
		}

	}


	/**
	 * Scans the activity's fragments for a showing dialog whose request-code argument matches,
	 * with -1 as the default. It cancels only the first match and returns true. Every
	 * DialogFragment found must have a dialog, because of the !!.
	 */
	private fun closeDialog(requestCode: Int): Boolean {
		val fragmentManager = taskActivity.supportFragmentManager
		for (fragment in fragmentManager.fragments) {
			if (fragment is DialogFragment) {
				val dialog = fragment.dialog!!
				if (dialog.isShowing) {
					val arguments = fragment.requireArguments()
					val dialogRequestCode = arguments.getInt(GenericDialog.DATA_REQUEST_CODE, -1)
					if (dialogRequestCode == requestCode) {
						fragment.dialog!!.cancel()
						return true
					}
				}
			}
		}
		return false
	}



	enum class MapMarkerFilters {
		ATMS_ONLY,
		BRANCHES_ONLY,
		ATMS_AND_BRANCHES
	}

	/**
	 * Clustering defaults. dipDistanceToJoinCluster is in dp and is converted to pixels per device
	 * density, and the durations are passed to Clusterkraf as given.
	 */
	class OptionsParameters {

		var transitionDuration = 500
		var transitionInterpolator = LinearInterpolator::class.java.canonicalName
		var dipDistanceToJoinCluster = 75
		var zoomToBoundsAnimationDuration = 500
		var showInfoWindowAnimationDuration = 500
		var expandBoundsFactor = 0.5
		var singlePointClickBehavior = Options.SinglePointClickBehavior.SHOW_INFO_WINDOW
		var clusterClickBehavior = Options.ClusterClickBehavior.ZOOM_TO_BOUNDS
		var clusterInfoWindowClickBehavior = Options.ClusterInfoWindowClickBehavior.NO_OP
	}


}
