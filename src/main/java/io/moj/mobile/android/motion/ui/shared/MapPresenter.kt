/*
 * Drives a Google map hosted in a fragment: it keeps a person marker at the user's location,
 * turned by a compass heading, and moves the camera according to a MapConfiguration. The
 * constructor adds the map fragment, and the host must then forward lifecycle calls. onCreate
 * requests the map, and onResume and onPause register and remove the location and sensor listeners
 * as a pair. Location and sensor callbacks write userLocation and rotationInDeg and then redraw
 * the marker through positionPersonMarker; in USER mode a location change also calls updateCamera.
 * updateCamera picks the points to frame from the camera mode (the user, the asset list, or the
 * roadside driver and vehicle) and turns them into a zoom or bounds update. Marker and camera
 * updates are skipped until the map layout is resolved.
 */
package io.moj.mobile.android.motion.ui.shared

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.fragment.app.FragmentManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.metropcs.metrosmartride.R

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.features.common.roadside.RoadsideHomeData
import io.moj.mobile.android.motion.ui.shared.streetview.CustomInfoAdapter
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.extension.addBitmap
import io.moj.mobile.android.motion.util.extension.setSourceFeature
import io.moj.mobile.android.motion.util.extension.setSourceFeatures
import io.moj.mobile.module.utility.android.os.PermissionUtils
import io.moj.mobile.module.utility.android.view.ViewUtils

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.koin.android.ext.android.getKoin

/**
 * Abstract base that implements the map callbacks itself; subclasses can set allstateResponse and
 * enableCenterOffset, which updateCamera reads when it chooses and shifts the framed points.
 */
abstract class MapPresenter(
    fragmentManager: FragmentManager,
    fragmentTag: String,
    mapAndNavigationContainer: FrameLayout,
    config: MapConfiguration
) : View.OnTouchListener, OnMapReadyCallback, MapUtils.MapLayoutListener, GoogleMap.CancelableCallback,
    GoogleMap.OnInfoWindowClickListener {

    companion object {
        /**
         * Edge padding passed to newLatLngBounds so framed points do not sit on the map edge; it
         * is converted with toInt, giving 100.
         */
        private const val MAP_CAMERA_BOUNDS_PADDING = 100f

        const val PERSON_MARKER_SOURCE = "PERSON_MARKER_SOURCE"
        const val PERSON_MARKER_LAYER = "PERSON_MARKER_LAYER"
        const val PERSON_MARKER_ID = "PERSON_MARKER_ID"
        const val PERSON_MARKER_LABEL = "PERSON_MARKER"
        const val ASSET_MARKER_SOURCE = "ASSET_MARKER_SOURCE"
        const val ASSET_MARKER_LAYER = "ASSET_MARKER_LAYER"
        const val ASSET_ID = "ASSET_ID"

        /**
         * A heading change smaller than this many degrees does not rotate the person marker.
         */
        const val ROTATION_UPDATE_TOLERANCE_ANGLE = 15f
        /**
         * Minimum time in milliseconds between updates requested from each location provider; it
         * is paired with the 2 meter minimum distance below.
         */
        const val LOCATION_UPDATE_THROTTLE_MS = 2000L
        /**
         * Milliseconds that must pass between compass-driven marker rotations, measured against
         * LocalTimeUtils.getCurrentLocalTime.
         */
        const val SENSOR_THROTTLE = 2000L
        const val LOCATION_UPDATE_TOLERANCE_METERS = 2f

        const val DEFAULT_CAMERA_ZOOM_FAR = 14f
        /**
         * Zoom used for a single point and for bounds too small to fit.
         */
        const val DEFAULT_CAMERA_ZOOM = 16f

        /**
         * If the diagonal of the framed bounds is shorter than this many meters, the camera
         * centers at DEFAULT_CAMERA_ZOOM instead of fitting the bounds.
         */
        const val MIN_BOUNDS_DISTANCE_METERS = 50

        /**
         * getOffsetCenter uses a base factor of 30 plus 10 times the height-to-width ratio, with
         * the ratio capped at 3, so the total factor falls between 30 and 60.
         */
        const val CENTER_OFFSET_BASE_FACTOR_FOR_LAT_LNG_BOUNDS = 30.0
        const val CENTER_OFFSET_STEP_FACTOR_FOR_LAT_LNG_BOUNDS = 10.0
        const val CENTER_OFFSET_MAX_MULTIPLIER_FACTOR_FOR_LAT_LNG_BOUNDS = 3.0
        /**
         * getOffsetCenter divides a distance in meters by this radius when it derives the latitude
         * shift.
         */
        const val EARTH_RADIUS_METERS = 6_371_009.0

        /**
         * Used for a single point when center offset is on: 0.0018 is subtracted from the latitude
         * without sliding padding, and 0.0008 is added with it.
         */
        const val CENTER_OFFSET_FOR_DEFAULT_CAMERA_ZOOM = 0.0018f
        const val CENTER_OFFSET_FOR_DEFAULT_HELPER_CAMERA_ZOOM = 0.0008f
        val TAG: String = MapPresenter::class.java.simpleName
    }

    //region property
    enum class AllstateDisplayMode {
        NONE,
        ROUTING,
        APPROACHING
    }

    /**
     * Main-looper handler, so setMapBottomPadding applies its padding on the UI thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    protected var mapFragment: TouchableGoogleMapFragment
    protected var map: GoogleMap? = null
    protected var context: Context

    private var mapView: View? = null
    /**
     * Gates every marker and camera update; it turns true only in onMapLayout.
     */
    private var isMapLayoutResolved = false
    /**
     * The person marker is drawn only after showPersonMarker sets this.
     */
    private var enablePersonMarker = false
    protected var config: MapConfiguration
    /**
     * Last value passed to setMapBottomPadding; a nonzero value flips the direction of the
     * single-point center offset.
     */
    private var slidingPadding = 0f

    private var locationManager: LocationManager? = null
    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    /**
     * Latest accelerometer and magnetometer readings, cloned so that the stored arrays are
     * independent of the event's array.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    /**
     * Time of the last accepted compass update; it starts at 0, so the first qualifying reading
     * passes the throttle.
     */
    private var lastSensorTimestamp = 0L
    /**
     * Null when there is no fix or a provider is disabled, and a null value removes the person
     * marker.
     */
    var userLocation: LatLng? = null
    protected var allstateResponse: RoadsideHomeData? = null
    /**
     * Compass azimuth in degrees from 0 up to 360, used as the marker's rotation.
     */
    protected var rotationInDeg = 0.0f
    private var personBitmap: Bitmap?

    private var latLngListForCameraZoom: List<LatLng> = mutableListOf()
    /**
     * Stays false until the first moveCamera; with ALL_BUT_FIRST the first update jumps and later
     * ones animate.
     */
    private var didCameraMove = false
    /**
     * When true, updateCamera adds an extra point so the real points sit off the center of the
     * view.
     */
    protected var enableCenterOffset = false

    /**
     * Duration in milliseconds for animateCamera, taken from the platform short animation time.
     */
    private var animationTime = 0
    //endregion

    //region LifeCycle
    init {
        this.config = config
        this.context = mapAndNavigationContainer.context
        this.mapView = mapAndNavigationContainer.findViewById(R.id.container_map)

        // Starting the fragment at initialCamera, when one is given, lets the map open there
        // rather than at its default position.
        mapFragment = if (config.initialCamera == null) {
            TouchableGoogleMapFragment.newInstance()
        } else {
            val options = GoogleMapOptions().camera(
                CameraPosition.Builder().target(config.initialCamera!!).build()
            )
            TouchableGoogleMapFragment.newInstance(options)
        }

        // Requires a container_map view inside the container. commit only schedules the
        // transaction, so the fragment is not attached yet when the constructor returns.
        fragmentManager
            .beginTransaction()
            .replace(
                mapView!!.id,
                mapFragment,
                fragmentTag
            )
            .commit()

        // Safe casts leave a manager null when the service is missing, and every later use goes
        // through ?., so those listeners are then skipped.
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // Built once here; onMapLayout registers it with the map under PERSON_MARKER_ID.
        personBitmap = MapMarkerUtils.buildUserMarker(context)
        animationTime = context.resources.getInteger(android.R.integer.config_shortAnimTime)
    }

    open fun onCreate() {
        // The map arrives later through onMapReady; until then map stays null.
        mapFragment.getMapAsync(this)
    }

    fun onStart() {
        mapFragment.onStart()
    }

    open fun onResume() {
        mapFragment.onResume()
        // Listeners are active only while resumed, and onPause removes the same ones.
        registerLocationListener()
        registerCompassSensors()
    }

    open fun onPause() {
        mapFragment.onPause()
        unregisterLocationListener()
        unregisterCompassSensors()
    }

    fun onSaveInstanceState(outState: Bundle?) {
        mapFragment.onSaveInstanceState(outState!!)
    }

    fun onStop() {
        mapFragment.onStop()
    }

    fun onLowMemory() {
        mapFragment.onLowMemory()
    }

    fun onDestroyView() {
        // A NullPointerException from the fragment's onDestroyView is ignored, so teardown
        // continues.
        try {
            mapFragment.onDestroyView()
        } catch (e: NullPointerException) {
            // Swallow.
        }
    }
    //endregion

    //region TouchListener
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // If we have automatic camera, AND we are panning it, abort automatic camera.
        if (event!!.action == MotionEvent.ACTION_MOVE &&
            config.autoCameraMode != MapConfiguration.AutoCameraMode.OFF) {
            // A drag turns the automatic camera OFF, and setMapConfig then calls updateCamera,
            // which does nothing in OFF. Returning false lets the map still receive the event for
            // panning.
            setMapConfig(config.edit().cameraMode(MapConfiguration.AutoCameraMode.OFF).build())
        }
        return false
    }
    //endregion

    //region OnMapReady
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        map?.setInfoWindowAdapter(CustomInfoAdapter(context))

        map?.setOnInfoWindowClickListener(this)

        val styleOptions = MapStyleOptions.loadRawResourceStyle(context, io.moj.mobile.android.motion.R.raw.google_map_style)
        map?.setMapStyle(styleOptions)
        // Users cannot rotate the map, so only the marker's rotation shows heading.
        map?.uiSettings?.isRotateGesturesEnabled = false
        // Hands itself to MapUtils as the layout listener; readiness flips only in onMapLayout.
        MapUtils.initializeMapLayout(mapFragment.view!!, this)
    }

    override fun onMapLayout(mapView: View) {
        // Must be set before positionPersonMarker, which returns early while it is false.
        isMapLayoutResolved = true
        map?.addBitmap("DEFAULT_POINT_IMAGE", MapMarkerUtils.buildLocationPointMarker(context))
        // PERSON_MARKER_ID here matches the imageId that positionPersonMarker gives its feature.
        map?.addBitmap(PERSON_MARKER_ID, personBitmap)
        positionPersonMarker()
    }

    fun isMapReady() = isMapLayoutResolved

    fun toggleSatelliteView() {
        if (!isMapReady()) return
        // Normal becomes satellite; any other type, satellite included, becomes normal.
        map?.mapType = if (map?.mapType == GoogleMap.MAP_TYPE_NORMAL)
            GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
    }
    //endregion

    //region Map Config
    fun setMapConfig(mapConfig: MapConfiguration) {
        // Replaces the whole configuration and reframes the camera at once.
        this.config = mapConfig
        updateCamera()
    }

    fun getMapConfig(): MapConfiguration {
        return config
    }

    fun getMapType(): Int? {
        return map?.mapType
    }
    //endregion

    //region Location Listener
    private fun registerLocationListener() {
        // Either location permission is enough. The network and GPS providers both feed the same
        // listener, throttled to 2 seconds and 2 meters.
        if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                LOCATION_UPDATE_THROTTLE_MS,
                LOCATION_UPDATE_TOLERANCE_METERS,
                locationListener
            )

            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_THROTTLE_MS,
                LOCATION_UPDATE_TOLERANCE_METERS,
                locationListener
            )

            // Seeds the marker and camera with the helper's last known location instead of waiting
            // for the first provider fix; a null result clears userLocation.
            val app = context.applicationContext as? App
            val googleApiClientHelper = app?.getKoin()?.rootScope?.get<GoogleApiClientHelper>()
            val location = googleApiClientHelper!!.getLastUserLocation()
            locationListener.onLocationChanged(location)
        }
    }

    private fun unregisterLocationListener() {
        // Only attempt to remove list if app has permission to ACCESS_LOCATION.
        if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Uses the same permission check as registration before removing updates.
            locationManager?.removeUpdates(locationListener)
        }
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            // A null location clears userLocation, which removes the marker. The camera follows
            // only in USER mode and only when there is a location.
            userLocation = if (location == null) null else LatLng(location.latitude, location.longitude)
            positionPersonMarker()
            if (userLocation != null && config.autoCameraMode == MapConfiguration.AutoCameraMode.USER) {
                updateCamera()
            }
        }
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {
            userLocation = null
            // Routes through onLocationChanged, so the marker is cleared by the usual path.
            onLocationChanged(null as Location?)
        }
    }
    //endregion

    //region Compass Listener
    private fun registerCompassSensors() {
        sensorManager?.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        sensorManager?.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI)
    }

    private fun unregisterCompassSensors() {
        sensorManager?.unregisterListener(sensorListener, accelerometer)
        sensorManager?.unregisterListener(sensorListener, magnetometer)
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
                Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
            }

            // Nothing is computed until at least one reading from each sensor has arrived.
            if (gravity != null && geomagnetic != null) {
                val rotationMatrix = FloatArray(9)
                // getRotationMatrix returns false when it cannot compute the matrix, and that
                // event is then ignored; the second array receives the inclination matrix, which
                // is discarded.
                if (SensorManager.getRotationMatrix(rotationMatrix, FloatArray(9), gravity, geomagnetic)) {
                    val orientation = FloatArray(3)
                    SensorManager.getOrientation(rotationMatrix, orientation)
                    // The azimuth comes in radians from -π to π; adding 360 to the degrees and
                    // taking the remainder maps it to 0 up to 360, so -90° becomes 270°.
                    val newAzimuth = ((Math.toDegrees(orientation[0].toDouble()) + 360).toFloat() % 360)

                    // The difference is not wrapped around 360. A change from 350 to 5 gives 345
                    // and qualifies, while 10 to 20 gives 10 and is skipped. The time throttle
                    // must also pass.
                    val shouldUpdate = abs(newAzimuth - rotationInDeg) >= ROTATION_UPDATE_TOLERANCE_ANGLE
                    val now = LocalTimeUtils.getCurrentLocalTime(context)
                    if (now > lastSensorTimestamp + SENSOR_THROTTLE && shouldUpdate) {
                        lastSensorTimestamp = now
                        rotationInDeg = newAzimuth
                        // Use new compass rotation.
                        positionPersonMarker()
                    }
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }
    //endregion

    //region Markers
    open fun showPersonMarker() {
        enablePersonMarker = true
        positionPersonMarker()
    }

    fun positionPersonMarker() {
        // Skipped until layout is resolved and showPersonMarker has been called.
        if (!isMapReady() || !enablePersonMarker) return

        val latLng = userLocation
        if (latLng != null && map != null) {

            // A single feature whose id and image both use PERSON_MARKER_ID, centered on the
            // location and rotated by the compass heading.
            val mojioFeatures = MojioFeature(
                assetId = PERSON_MARKER_ID,
                latLng = latLng,
                imageId = PERSON_MARKER_ID,
                anchorPos = AnchorPos.CENTER,
                rotation = rotationInDeg
            )

            map?.setSourceFeature(
                         sourceName = PERSON_MARKER_SOURCE, feature = mojioFeatures
               )
        } else {
            // clear the person marker
            map?.setSourceFeatures(sourceName = PERSON_MARKER_SOURCE)
        }
    }
    //endregion

    open fun setAssetLocationsForCameraUpdate(latLngList: List<LatLng>) {
        // In ROADSIDE mode the list is only stored. Otherwise setMapConfig switches to ASSETS,
        // which reframes at once using this list.
        latLngListForCameraZoom = latLngList
        // Unless in roadside mode, follow the assets and animate all but the first camera move.
        if (getMapConfig().autoCameraMode != MapConfiguration.AutoCameraMode.ROADSIDE) {
            setMapConfig(getMapConfig().edit()
                .cameraMode(MapConfiguration.AutoCameraMode.ASSETS)
                .cameraAnimation(MapConfiguration.CameraAnimation.ALL_BUT_FIRST)
                .build())
        }
    }

    open fun setMapBottomPadding(paddingForMapLogo: Float) {
        // slidingPadding is recorded at once, but the padding is applied later on the main thread.
        // Only the bottom edge is set, and the other edges are reset to 0.
        slidingPadding = paddingForMapLogo
        handler.post(
            object : Runnable {
                override fun run() {
                    map?.setPadding(0, 0, 0, paddingForMapLogo.toInt())
                }
            }
        )
    }

    //region Camera Update/Animation
    open fun updateCamera() {
        if (!isMapReady()) { return }

        if (config.autoCameraMode != MapConfiguration.AutoCameraMode.OFF) {
            // APPROACHING frames the driver only. ROUTING frames the driver and vehicle, or the
            // vehicle alone if there is no driver location. NONE frames nothing. A missing
            // location gives an empty list, and the camera then stays put.
            if (config.autoCameraMode == MapConfiguration.AutoCameraMode.ROADSIDE) {
                val latLngList = mutableListOf<LatLng>()
                val mode = getAllstateShowMode()
                when (mode) {
                     AllstateDisplayMode.APPROACHING -> {
                         allstateResponse?.driverLocation?.let { latLngList.add(it) }
                         updateCamera(latLngList)
                     }
                    AllstateDisplayMode.ROUTING -> {
                        allstateResponse?.driverLocation?.let { latLngList.add(it) }
                        allstateResponse?.vehicleLocation?.let {
                            if (latLngList.isEmpty()) {
                                updateCamera(listOf(it))
                                // Exits the outer updateCamera; nothing follows, so this has the
                                // same effect as falling through.
                                return@updateCamera
                            } else {
                                latLngList.add(it)
                                updateCamera(latLngList)
                            }

                        }
                    }
                    else -> {}
                }
            } else if (config.autoCameraMode == MapConfiguration.AutoCameraMode.USER) {
                // In USER mode with no fix, the camera does not move.
                userLocation?.let { updateCamera(listOf(it)) }
            } else {
                updateCamera(latLngListForCameraZoom)
            }
        }
    }

    private fun updateCamera(latLngList: List<LatLng>) {
        // distinct counts repeated identical points as one. An empty list produces null, and the
        // camera stays where it is.
        val cameraUpdate = if (latLngList.distinct().size > 1) {
            // we need to create boundary
            val latLngBoundary = LatLngBounds.builder()
            latLngList.forEach { latLngBoundary.include(it) }

            if (enableCenterOffset) {
                // we add fake center offset point so we offset the center
                val offsetCenter = getOffsetCenter(latLngBoundary)
                latLngBoundary.include(offsetCenter)
            }

            val latLngBounds = latLngBoundary.build()

            // For example, points 30 meters apart give a diagonal under 50 meters, so the camera
            // centers at zoom 16 instead of fitting such tight bounds.
            if (shouldSetToMaxZoom(latLngBounds)) {
                // go to max zoom
                CameraUpdateFactory.newLatLngZoom(latLngBounds.center, DEFAULT_CAMERA_ZOOM)
            } else {
                // go to bounds for more zoom
                val padding = MAP_CAMERA_BOUNDS_PADDING
                CameraUpdateFactory.newLatLngBounds(latLngBounds, padding.toInt())
            }

        } else if (latLngList.distinct().size == 1) {
            // data has single point
            val position = latLngList.first()
            // The offset takes the midpoint of the point and a shifted helper point. At latitude
            // 40.0 without padding, the helper is at 39.9982 and the center at 39.9991, so the
            // point appears above the middle. With padding, the center is 40.0004, so the point
            // appears below it.
            if (enableCenterOffset) {
                // we add fake center offset point so we offset the center
                val latLngBoundaryBuilder = LatLngBounds.builder()
                latLngBoundaryBuilder.include(position)
                if (slidingPadding != 0f) {
                    latLngBoundaryBuilder.include(
                        LatLng(
                            position.latitude + CENTER_OFFSET_FOR_DEFAULT_HELPER_CAMERA_ZOOM,
                            position.longitude
                        )
                    )

                } else {
                    latLngBoundaryBuilder.include(
                        LatLng(
                            position.latitude - CENTER_OFFSET_FOR_DEFAULT_CAMERA_ZOOM,
                            position.longitude
                        )
                    )
                }
                val latLngBounds = latLngBoundaryBuilder.build()
                CameraUpdateFactory.newLatLngZoom(latLngBounds.center, DEFAULT_CAMERA_ZOOM)
            } else {
                // go to center with default zoom
                CameraUpdateFactory.newLatLngZoom(position, DEFAULT_CAMERA_ZOOM)
            }
        } else {
            null
        }

        if (cameraUpdate != null) {
            // Animates for ALL, or for ALL_BUT_FIRST once the camera has moved; otherwise it
            // jumps. didCameraMove is set only on the jump branch.
            if (config.cameraAnimation == MapConfiguration.CameraAnimation.ALL ||
                (didCameraMove && config.cameraAnimation == MapConfiguration.CameraAnimation.ALL_BUT_FIRST)
            ) {
                // Passes itself as the animation callback; onCancel and onFinish here do nothing.
                map?.animateCamera(cameraUpdate, animationTime, this)
            } else {
                map?.moveCamera(cameraUpdate)
                didCameraMove = true
            }
        }
    }

    /**
     * Padding is given in dp, with 100 dp by default on each edge, and converted to pixels; left
     * and right share sidePadding. Unlike setMapBottomPadding, this runs on the calling thread.
     */
    fun setPadding(topPadding: Float = 100f, sidePadding: Float = 100f, bottomPadding: Float = 100f) {
        val leftPadding = ViewUtils.dpToPx(context.resources, sidePadding).toInt()
        val rightPadding = ViewUtils.dpToPx(context.resources, sidePadding).toInt()
        val topPaddingPx = ViewUtils.dpToPx(context.resources, topPadding).toInt()
        val bottomPaddingPx = ViewUtils.dpToPx(context.resources, bottomPadding).toInt()
        map?.setPadding(
            leftPadding,
            topPaddingPx,
            rightPadding,
            bottomPaddingPx
        )
    }

    override fun onCancel() {}
    override fun onFinish() {}
    override fun onInfoWindowClick(marker: Marker?) {}

    /**
     * Compares the corner-to-corner diagonal of the bounds with MIN_BOUNDS_DISTANCE_METERS.
     */
    private fun shouldSetToMaxZoom(latLngBounds: LatLngBounds) =
        LocationUtils.distanceBetween(
            latLngBounds.northeast,
            latLngBounds.southwest
        ) < MIN_BOUNDS_DISTANCE_METERS

    /**
     * Returns a point below the south edge at the center longitude, clamped at -90. Including it
     * stretches the bounds southward, which pushes the real points up. dy is the diagonal, dx is
     * the north-south height, and dz is the east-west width; max(0.01, dz) avoids dividing by zero
     * for zero-width bounds.
     */
    private fun getOffsetCenter(latLngBoundaryBuilder: LatLngBounds.Builder):LatLng {
        val latLngBounds = latLngBoundaryBuilder.build()
        val dy = LocationUtils.distanceBetween(latLngBounds.northeast, latLngBounds.southwest)
        val dx = LocationUtils.distanceBetween(
            latLngBounds.northeast, LatLng(
                latLngBounds.southwest.latitude,
                latLngBounds.northeast.longitude
            )
        )
        val dz = LocationUtils.distanceBetween(
            latLngBounds.northeast, LatLng(
                latLngBounds.northeast.latitude,
                latLngBounds.southwest.longitude
            )
        )

        val factorDelta = CENTER_OFFSET_STEP_FACTOR_FOR_LAT_LNG_BOUNDS * min(
            CENTER_OFFSET_MAX_MULTIPLIER_FACTOR_FOR_LAT_LNG_BOUNDS,
            dx / max(0.01, dz)
        )
        // For example, with equal height and width the ratio is 1, so the factor is 30 + 10 = 40;
        // a 1000 meter diagonal gives 1000 / 6371009 × 40 ≈ 0.0063 of latitude.
        val deltaLat =
            dy / EARTH_RADIUS_METERS * (CENTER_OFFSET_BASE_FACTOR_FOR_LAT_LNG_BOUNDS + factorDelta)
        return LatLng(max(latLngBounds.southwest.latitude - deltaLat, -90.0), latLngBounds.center.longitude)
    }

    /**
     * Returns APPROACHING for the four on-site and drop-off statuses, NONE for completed,
     * cancelled or no response, and ROUTING for any other status.
     */
    protected fun getAllstateShowMode(): AllstateDisplayMode {
        val status= allstateResponse?.status

        return when (status) {
            AllstateRequestStatus.AT_DROP_OFF,
            AllstateRequestStatus.LOADED,
            AllstateRequestStatus.APPROACHING,
            AllstateRequestStatus.ONSITE  -> {
                AllstateDisplayMode.APPROACHING
            }
            AllstateRequestStatus.COMPLETED,
            AllstateRequestStatus.CANCELLED,
            null  -> {
                AllstateDisplayMode.NONE
            }
            else -> {
                AllstateDisplayMode.ROUTING
            }
        }
    }

}
//endregion
