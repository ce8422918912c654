/*
 * Shows ATMs and branches as clustered markers on a Google map held in a child map fragment, and
 * keeps the filter and camera position when the fragment is recreated. onActivityCreated adds or
 * finds the child map fragment and hooks a listener, so setupView runs once the map view exists;
 * setupView fetches the map asynchronously, configures it and tells the host Callback when the map
 * has loaded. done then supplies the data. On a fresh start it builds points for every type,
 * starts Clusterkraf and moves the camera; on a restore it reapplies the filter and camera stored
 * in savedInstanceBundle. Filter changes rebuild the shared inputPoints list and pass it to an
 * existing Clusterkraf, and positioningCamera chooses every camera target and zoom.
 */
package dk.daldelia.android.findus

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.twotoasters.clusterkraf.Clusterkraf
import com.twotoasters.clusterkraf.InputPoint
import com.twotoasters.clusterkraf.Options
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.findus.model.Atm
import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.findus.model.FindUsEntityInterface
import dk.daldelia.android.findus.service.FindUsAbstractService

/**
 * Besides drawing the map, receives filter changes through FilterChangedListener.onFilterChanged.
 */
class FindUsMapFragment : AbstractTaskFragment(), FilterChangedListener {
    /**
     * Both listeners are taken from the host activity in onAttach and are used later with !!.
     */
    private var listener: Callback? = null
    private var infoWindowListener: FindUsInfoWindowClickDownstreamListener.Callback? = null
    /**
     * Non-null only when the fragment was recreated with saved state; setupView and done use it to
     * choose between a fresh start and a restore.
     */
    private var savedInstanceBundle: Bundle? = null

    private var currentFilterType: FindUsActivity.FilterType? = null

    /**
     * Created empty in setupView, so buildInputPoints and moveTo need setupView to have run first.
     * The same list object is handed to Clusterkraf.
     */
    private var inputPoints: ArrayList<InputPoint>? = null
    private var clusterkraf: Clusterkraf? = null
    private var optionsParameters: OptionsParameters? = null
    /**
     * Readable from outside but replaced only by done, which stores an empty list instead of null.
     */
    var atmList: ArrayList<Atm>? = null
        private set
    var branchList: ArrayList<Branch>? = null
        private set
    private var map: GoogleMap? = null
    private var mapFragment: CustomSupportMapFragment? = null
    private var mapSettings: UiSettings? = null

    /**
     * Reads the flag stored by newInstance, so the fragment must have been created with arguments.
     */
    private val isUserLocationEnabled: Boolean
        get() = arguments!!.getBoolean(DATA_USER_LOCATION_ENABLED)

    private val locationManager: LocationManager
        get() = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    interface Callback {
        fun onMapLoaded()
    }

    /**
     * Holds the clustering settings applied by setupOptions; a single instance is created in
     * onActivityCreated.
     */
    class OptionsParameters {
        var transitionDuration: Int
        var transitionInterpolator: String?
        var dipDistanceToJoinCluster: Int
        var zoomToBoundsAnimationDuration: Int
        var showInfoWindowAnimationDuration: Int
        var expandBoundsFactor: Double
        var singlePointClickBehavior: Options.SinglePointClickBehavior
        var clusterClickBehavior: Options.ClusterClickBehavior
        var clusterInfoWindowClickBehavior: Options.ClusterInfoWindowClickBehavior

        constructor() {
            transitionDuration = DEFAULT_TRANSITION_DURATION
            transitionInterpolator = LinearInterpolator::class.java.canonicalName
            // Stored in dip; pixelDistanceToJoinCluster converts it to pixels for the current
            // screen.
            dipDistanceToJoinCluster = ELEMENT_DIP_HEIGHT
            zoomToBoundsAnimationDuration = 500
            showInfoWindowAnimationDuration = 500
            // Passed to Options.setExpandBoundsFactor in setupOptions.
            expandBoundsFactor = 0.5
            singlePointClickBehavior = Options.SinglePointClickBehavior.SHOW_INFO_WINDOW
            clusterClickBehavior = Options.ClusterClickBehavior.ZOOM_TO_BOUNDS
            clusterInfoWindowClickBehavior = Options.ClusterInfoWindowClickBehavior.NO_OP
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        listener = activity as Callback?
        infoWindowListener = activity as FindUsInfoWindowClickDownstreamListener.Callback?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The map itself is added later into R.id.container by onActivityCreated.
        val view = inflater.inflate(R.layout.findus_map_fragment, container, false)
        val mapWrapperLayout = FrameLayout(requireActivity())
        // Added as the last child, so this transparent layer fills the layout and sits above the
        // earlier views.
        mapWrapperLayout.setBackgroundColor(this.resources.getColor(android.R.color.transparent))

        (view as ViewGroup).addView(mapWrapperLayout, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A null state is never stored here, so a restore is detected only when saved state was
        // actually passed in.
        if (savedInstanceState != null) {
            savedInstanceBundle = savedInstanceState
        }

        // After recreation the child map fragment may already exist under the tag and is reused
        // instead of being added again.
        mapFragment = childFragmentManager.findFragmentByTag(TAG_FINDUS_MAP) as CustomSupportMapFragment?
        if (mapFragment == null) {
            mapFragment = CustomSupportMapFragment()
            // The listener is attached in both branches so that whichever map fragment is in use
            // calls setupView on this instance.
            createMapViewListener()
            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.container, mapFragment!!, TAG_FINDUS_MAP)
            fragmentTransaction.addToBackStack(null)
            // Commits even if state has already been saved, accepting that the transaction may be
            // lost in that case.
            fragmentTransaction.commitAllowingStateLoss()
        } else {
            createMapViewListener()
        }

        if (optionsParameters == null) {
            optionsParameters = OptionsParameters()
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)

        // Save current filter type (could be user selectable or internally set)
        savedInstanceState.putSerializable(DATA_FINDUS_CURRENTFILTERTYPE, currentFilterType)

        // Camera state is only saved once the map exists. Otherwise a restore reads
        // missing keys as 0.0 latitude and longitude and zoom 0.
        if (map != null) {
            // Save current map state
            savedInstanceState.putFloat(DATA_FINDUS_CURRENTZOOMLEVEL, map!!.cameraPosition.zoom)
            // Latitude and longitude are stored as separate doubles and rebuilt into a LatLng in
            // done.
            savedInstanceState.putDouble(DATA_FINDUS_CURRENTTARGETLAT, map!!.cameraPosition.target.latitude)
            savedInstanceState.putDouble(DATA_FINDUS_CURRENTTARGETLONG, map!!.cameraPosition.target.longitude)
        }
    }

    private fun createMapViewListener() {
        // Set up the map once its view has been created
        val mapViewListener = object : CustomSupportMapFragment.MapViewCreatedListener() {
            // Runs when the child fragment reports that its map view exists; the location flag
            // comes from the arguments.
            override fun onMapCreated() {
                setupView(isUserLocationEnabled)
            }
        }
        mapFragment!!.itsMapViewCreatedListener = mapViewListener
    }

    private fun setupView(isUserLocationEnabled: Boolean) {
        inputPoints = ArrayList()
        // Looks up the child fragment again by tag rather than using the mapFragment field.
        val supportMapFragment = childFragmentManager.findFragmentByTag(TAG_FINDUS_MAP) as SupportMapFragment
        // The map arrives asynchronously, so map stays null until this lambda runs, and the
        // methods that use map!! need it to have run first.
        supportMapFragment.getMapAsync { googleMap: GoogleMap ->
            map = googleMap
            mapSettings = map!!.uiSettings
            // Hides the built-in location and zoom buttons, while the blue location dot follows
            // the user setting.
            mapSettings!!.isMyLocationButtonEnabled = false
            mapSettings!!.isZoomControlsEnabled = false
            map!!.isMyLocationEnabled = isUserLocationEnabled

            // Position camera when ready
            if (savedInstanceBundle == null) {
                // A restore positions the camera in done from the saved values instead, so the
                // default position is applied only on a fresh start.
                positioningCamera(false)
            }

            // Wait until map is fully loaded, then notify listener callback
            map!!.setOnMapLoadedCallback { listener!!.onMapLoaded() }
        }
    }

    /**
     * Entry point for the loaded data; null lists become empty lists. startClusterkraf needs the
     * map from setupView, otherwise no clustering is created.
     */
    fun done(atms: ArrayList<Atm>?, branches: ArrayList<Branch>?) {
        this.atmList = atms ?: ArrayList()
        this.branchList = branches ?: ArrayList()
        if (savedInstanceBundle == null) {
            // Set input before instantiating clusterkraf-library
            buildInputPoints(FindUsActivity.FilterType.ALL)
            startClusterkraf()
            // Positioning to user location or default location
            if (isUserLocationEnabled && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // With location enabled and GPS on, the explicit zoom 16 is used;
                // positioningCamera then takes the last known location as target.
                positioningCamera(true, zoomLevel = 16.0f)
            } else {
                positioningCamera(true, zoomLevel = FindUsHelper.zoomLevelForCountry.toFloat())
            }
        } else {
            // Restore previous map state if possible
            val latitude = savedInstanceBundle!!.getDouble(DATA_FINDUS_CURRENTTARGETLAT)
            val longitude = savedInstanceBundle!!.getDouble(DATA_FINDUS_CURRENTTARGETLONG)
            // The restored filter goes through onFilterChanged, which fills inputPoints before
            // startClusterkraf builds clusters from them. While clusterkraf is still null, no
            // replace call happens there.
            val type = savedInstanceBundle!!.getSerializable(DATA_FINDUS_CURRENTFILTERTYPE) as FindUsActivity.FilterType?
            onFilterChanged(type)
            startClusterkraf()
            val latLng = LatLng(latitude, longitude)
            // If the saved state had no zoom key, getFloat returns 0, and positioningCamera treats
            // zoom 0 as unset and falls back to 5.5.
            positioningCamera(false, latLng, savedInstanceBundle!!.getFloat(DATA_FINDUS_CURRENTZOOMLEVEL))
        }
    }

    /**
     * Clears and refills the shared list. A null type or any other value leaves it empty, while
     * ALL adds ATMs first and then branches.
     */
    private fun buildInputPoints(type: FindUsActivity.FilterType?) {
        inputPoints!!.clear()

        if (type === FindUsActivity.FilterType.ALL) {
            inputPoints!!.addAll(buildAtmInputPoints())
            inputPoints!!.addAll(buildBranchInputPoints())
        } else if (type === FindUsActivity.FilterType.ATM) {
            inputPoints!!.addAll(buildAtmInputPoints())
        } else if (type === FindUsActivity.FilterType.BRANCH) {
            inputPoints!!.addAll(buildBranchInputPoints())
        }

        // Re-set input points if already initialized.
        if (clusterkraf != null) {
            // Once clustering exists, the refilled list is handed over so the markers update
            // without building a new Clusterkraf.
            clusterkraf!!.replace(inputPoints)
        }
    }

    override fun onFilterChanged(type: FindUsActivity.FilterType?) {
        // A null filter is treated as ALL, and that is the value later saved in
        // onSaveInstanceState.
        currentFilterType = if (type == null) FindUsActivity.FilterType.ALL else type
        buildInputPoints(currentFilterType)
        // Animates without an explicit zoom, so the zoom comes from the GPS/country rule in
        // positioningCamera; the map must already be set.
        positioningCamera(true)
    }

    private fun buildAtmInputPoints(): ArrayList<InputPoint> {
        val pointList = ArrayList<InputPoint>()

        if (this.atmList != null) {
            // Each ATM becomes an InputPoint tagged with the Atm itself, with its Float
            // coordinates widened to Double.
            for (atm in this.atmList!!) {
                val latLng = LatLng(atm.latitude.toDouble(), atm.longitude.toDouble())
                inputPoints!!.add(InputPoint(latLng, atm))
            }
        }

        return pointList
    }

    private fun buildBranchInputPoints(): ArrayList<InputPoint> {
        val pointList = ArrayList<InputPoint>()

        if (this.branchList != null) {
            // Same as the ATM loop, with each InputPoint tagged with its Branch.
            for (branch in this.branchList!!) {
                val latLng = LatLng(branch.latitude.toDouble(), branch.longitude.toDouble())
                inputPoints!!.add(InputPoint(latLng, branch))
            }
        }

        return pointList
    }

    /**
     * A zoomLevel of 0.0f means no zoom was given. A null target means the last known location
     * when user location is on, otherwise the country default.
     */
    private fun positioningCamera(animate: Boolean, target: LatLng? = null, zoomLevel: Float = 0.0f) {

        // Target is always last known location unless set explicitly
        val position = target ?: run {
            val lastBestLocation: Location? = if (isUserLocationEnabled) FindUsHelper.getLastBestLocation(locationManager) else null
            // Use the last best location if user location is enabled and known, otherwise the country's default location
            val location: Location? = lastBestLocation ?: FindUsHelper.locationForCountry
            // Fails with an exception if neither a last location nor a country location is
            // available.
            LatLng(location!!.latitude, location.longitude)
        }

        val cameraPositionBuilder: CameraPosition
        if (animate) {
            // Example: done with GPS on passes 16, so the camera animates to zoom 16 with no tilt.
            if (zoomLevel != 0.0f) {
                cameraPositionBuilder = CameraPosition
                        .Builder()
                        .target(position)
                        .zoom(zoomLevel)
                        .tilt(0f)
                        .build()
            } else {
                // If user location is enabled in settings and GPS-location is available, zoom in closer
                cameraPositionBuilder = if (isUserLocationEnabled && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    CameraPosition
                            .Builder()
                            .target(position)
                            .zoom(10.0f)
                            .tilt(0f)
                            .build()
                } else {
                    CameraPosition
                            .Builder()
                            .target(position)
                            .zoom(FindUsHelper.zoomLevelForCountry.toFloat())
                            .tilt(0f)
                            .build()
                }
            }

            map!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder))
        } else {
            // Moves without animation, using the given zoom or a fixed 5.5 when none was given.
            if (zoomLevel != 0.0f) {
                map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel))
            } else {
                map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 5.5f))
            }
        }
    }

    fun moveTo(name: String, latitude: Float, longitude: Float, type: FindUsAbstractService.TypeEnum?) {
        // Tags are the Atm or Branch objects attached in the build methods. Matching needs the
        // same name and exactly equal Float coordinates.
        for (inputPoint in inputPoints!!) {
            val target = inputPoint.tag as FindUsEntityInterface
            if (target.name == name && target.latitude == latitude && target.longitude == longitude) {
                // Show location on map
                val latLng = LatLng(target.latitude.toDouble(), target.longitude.toDouble())
                // Each matching point starts a camera animation to zoom 17 on its position.
                map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f))
            }
        }
    }

    private fun startClusterkraf() {
        // Clustering is created only once the map exists and there is at least one point;
        // otherwise clusterkraf keeps its earlier value.
        if (map != null && inputPoints != null && inputPoints!!.size > 0) {
            val options = Options()
            setupOptions(options)
            clusterkraf = Clusterkraf(map, options, inputPoints)
        }
    }

    private fun setupOptions(options: Options) {
        // Converted from dip at call time using the display density of the host activity.
        options.setPixelDistanceToJoinCluster(pixelDistanceToJoinCluster)

        options.setZoomToBoundsAnimationDuration(optionsParameters!!.zoomToBoundsAnimationDuration)
        options.setShowInfoWindowAnimationDuration(optionsParameters!!.showInfoWindowAnimationDuration)
        options.setExpandBoundsFactor(optionsParameters!!.expandBoundsFactor)
        options.setSinglePointClickBehavior(optionsParameters!!.singlePointClickBehavior)
        options.setClusterClickBehavior(optionsParameters!!.clusterClickBehavior)
        options.setClusterInfoWindowClickBehavior(optionsParameters!!.clusterInfoWindowClickBehavior)

        // Uses the application context rather than the activity for the marker chooser and the
        // info-window listener.
        options.setMarkerOptionsChooser(FindUsMarkerOptionsChooser(requireActivity().applicationContext))
        // Info-window clicks are forwarded to the activity callback from onAttach, together with
        // the map.
        options.setOnInfoWindowClickDownstreamListener(FindUsInfoWindowClickDownstreamListener(requireActivity().applicationContext, infoWindowListener!!, map!!))
    }

    private val pixelDistanceToJoinCluster: Int
        get() = convertDeviceIndependentPixelsToPixels(optionsParameters!!.dipDistanceToJoinCluster)

    private fun convertDeviceIndependentPixelsToPixels(dip: Int): Int {
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        // Example: 75 dip at density 2.0 gives 150 px, and at density 1.5 gives 112.5, which
        // Math.round makes 113.
        val logicalDensity = metrics.density

        // Convert the dps to pixels, based on density scale
        return Math.round(dip * logicalDensity)
    }

    companion object {
        /**
         * Keys are prefixed with the class name so they stay distinct within the shared Bundle.
         */
        private val DATA_USER_LOCATION_ENABLED = FindUsMapFragment::class.java.name + "DATA_USER_LOCATION_ENABLED"
        private val DATA_FINDUS_CURRENTFILTERTYPE = FindUsMapFragment::class.java.name + "DATA_FINDUS_CURRENTFILTERTYPE"
        private val DATA_FINDUS_CURRENTZOOMLEVEL = FindUsMapFragment::class.java.name + "DATA_FINDUS_CURRENTZOOMLEVEL"
        private val DATA_FINDUS_CURRENTTARGETLAT = FindUsMapFragment::class.java.name + "DATA_FINDUS_CURRENTTARGETLAT"
        private val DATA_FINDUS_CURRENTTARGETLONG = FindUsMapFragment::class.java.name + "DATA_FINDUS_CURRENTTARGETLONG"

        private val TAG_FINDUS_MAP = FindUsMapFragment::class.java.name + "TAG_FINDUS_MAP"

        private val DEFAULT_TRANSITION_DURATION = 500
        private val ELEMENT_DIP_HEIGHT = 75
        /**
         * Stores the location flag in the arguments, where isUserLocationEnabled reads it back;
         * constructing the fragment any other way leaves arguments null.
         */
        fun newInstance(userLocationEnabled: Boolean): FindUsMapFragment {
            val fragment = FindUsMapFragment()
            val bundle = Bundle()
            bundle.putBoolean(DATA_USER_LOCATION_ENABLED, userLocationEnabled)
            fragment.arguments = bundle
            return fragment
        }
    }
}
