/*
 * Draws a home-screen map of a user's vehicles, with status icons, a selected vehicle's trip
 * route, its geofences, a location-accuracy circle and an optional roadside-assistance truck, and
 * moves the camera to fit them. Setters such as setAssetDeviceMap, setTripPolyline and
 * setGeofences always store their input but only draw when the map is ready. onMapLayout then
 * replays whatever was stored, so callers may call them before layout. Every asset refresh
 * rebuilds the shared features list in setAssetSourceOnMap and publishes it as one marker source.
 * Selection state in selectedAssetId and selectedAsset drives which route, geofences, position and
 * icon variant each rebuild uses.
 */
package io.moj.mobile.android.motion.ui.home

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.PolyUtil
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.GeofenceShape
import io.moj.mobile.android.motion.data.model.TripPolyline
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.helper.streetViewEnabled
import io.moj.mobile.android.motion.ui.features.common.roadside.RoadsideHomeData
import io.moj.mobile.android.motion.ui.shared.AddressNameTag
import io.moj.mobile.android.motion.ui.shared.AnchorPos
import io.moj.mobile.android.motion.ui.shared.AssetStatus
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.ui.shared.MapPresenter
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.ui.shared.ZPosition
import io.moj.mobile.android.motion.ui.shared.streetview.StreetViewActivity
import io.moj.mobile.android.motion.util.GeofenceUtils
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.addBitmap
import io.moj.mobile.android.motion.util.extension.onMarkerSelected
import io.moj.mobile.android.motion.util.extension.setSourceFeature
import io.moj.mobile.android.motion.util.extension.setSourceFeatures
import io.moj.mobile.android.motion.util.extension.setSourcePolyline
import io.moj.mobile.android.motion.util.isRound
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.extension.resolveColorRes

class HomeMapPresenter(
    fragmentManager: FragmentManager,
    mapAndNavigationContainer: FrameLayout,
    private val touchListener: TouchListener,
    private val assetSelectListener: AssetSelectListener,
    configuration: MapConfiguration,
    private val onCameraMoveListener: OnCameraMoveListener,
    private val onInfoClickListener: OnInfoClickedListener? = null,
    private val onMapReadyListener: OnMapReadyListener? = null
) : MapPresenter(fragmentManager, HomeMapPresenter::class.java.simpleName, mapAndNavigationContainer, configuration),
    GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener {

    companion object {
        /**
         * Tag built from the class's simple name.
         */
        val TAG: String = HomeMapPresenter::class.java.simpleName!!

        const val TRUCK_ID = "Truck ID"
        const val TRUCK_IMAGE = "TRUCK_IMAGE"
        const val VEHICLE_ROUTE_SOURCE = "VEHICLE_ROUTE_SOURCE"

        const val VEHICLE_ROUTE_ORIGIN_SOURCE = "VEHICLE_ROUTE_ORIGIN_SOURCE"
        const val VEHICLE_ROUTE_ORIGIN_IMAGE = "VEHICLE_ROUTE_ORIGIN_IMAGE"
        /**
         * Twenty seconds; while a trip polyline is shown, setAssetDeviceMap only rebuilds markers
         * and moves the camera once this much time has passed since the last rebuild.
         */
        const val POLYLINE_TIMEOUT_MS = 20000L

        const val MAP_CAMERA_BOUNDS_PADDING_TOP = 60f
        const val MAP_CAMERA_BOUNDS_PADDING_BOTTOM = 120f
    }

    /**
     * Receives info-window clicks forwarded from onInfoWindowClick.
     */
    interface OnInfoClickedListener {
        fun onInfoWindowClick(marker: Marker?)
    }

    /**
     * Told only when the selection came from a marker tap, not from a programmatic selectAsset
     * call.
     */
    interface AssetSelectListener {
        fun onAssetSelectedFromMap(asset: Asset?)
    }

    /**
     * Reports whether the tracked route or vehicle is still inside the visible region after each
     * camera move.
     */
    interface OnCameraMoveListener {
        fun onCameraMove(currentAssetVisible: Boolean)
    }

    /**
     * Host callbacks for selection and map taps; isSlidingCollapsed gates whether marker taps are
     * handled at all.
     */
    interface TouchListener {
        fun onAssetSelected(
            asset: Asset? = null,
            device: Device? = null
        )

        fun onMapMarkerTouched(
            asset: Asset? = null,
            device: Device? = null
        )

        fun onMapNoMarkerTouched()

        fun isSlidingCollapsed(): Boolean
    }

    /**
     * Called from onMapLayout before listeners are attached and anything is drawn.
     */
    interface OnMapReadyListener {
        fun onMapReadyToBeAdjusted()
    }

    private var assetDeviceMap: AssetDeviceMap? = null
    /**
     * Marker features rebuilt from scratch by setAssetSourceOnMap; addAllstateTruckToFeatures may
     * replace the selected vehicle's entry with the truck.
     */
    private var features: ArrayList<MojioFeature>
    /**
     * Cache of icons per asset id and status, kept so they can be re-registered with the map once
     * it is ready or when assets are reloaded.
     */
    private val assetIdIconMap: HashMap<String, HashMap<AssetStatus, Bitmap?>?>
    /**
     * Every shape drawn on the map for geofences, plus the accuracy circle, so setGeofences can
     * remove them all in one pass.
     */
    private val geofencePolygonList: ArrayList<GeofenceShape>
    private var selectedAssetId: String? = null
    private var selectedAsset: Asset? = null
    /**
     * Time of the last marker rebuild, compared against POLYLINE_TIMEOUT_MS.
     */
    private var lastRefreshedTime: Long = 0
    private var tripPolyline: TripPolyline? = null
    private var seletedMojioFeature: MojioFeature? = null
    /**
     * Kept so onMapLayout can redraw geofences that arrived before the map was ready.
     */
    private var geofenceList: List<Geofence>? = null
    private var dilutionCircle: Circle? = null

    init {
        features = arrayListOf()
        geofencePolygonList = arrayListOf()
        assetIdIconMap = hashMapOf()
        mapFragment.setOnTouchListener(this)
    }

    /**
     * Order matters: icons must be registered before setAssetSourceOnMap publishes features that
     * refer to them by image id. The cached data is then replayed with firstLoad true so bitmaps
     * are loaded again for the current assets.
     */
    override fun onMapLayout(mapView: View) {
        super.onMapLayout(mapView)
        onMapReadyListener?.onMapReadyToBeAdjusted()
        map?.setOnMapClickListener(this)
        map?.setOnCameraMoveListener(this)
        map?.setOnMarkerClickListener(this)
        loadBitmapsIntoMap()
        setAssetSourceOnMap()
        showPersonMarker()

        map?.addBitmap(
            VEHICLE_ROUTE_ORIGIN_IMAGE,
            MapMarkerUtils.buildBrandedPointMarker(context)
        )
        assetDeviceMap?.let {
            setAssetDeviceMap(it, true)
        }
        tripPolyline?.let {
            setTripPolyline(it)
        }
        geofenceList?.let {
            setGeofences(it)
        }
    }

    /**
     * Acts only when the panel is collapsed, the marker's info window isn't already open and
     * street view is enabled; otherwise the tap is ignored. A tap on the already selected asset
     * just shows the info window.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (touchListener.isSlidingCollapsed() && marker != null && !marker.isInfoWindowShown) {
            if (context.streetViewEnabled()) {
                marker.showInfoWindow()
                val featureMap = map?.onMarkerSelected(
                    marker,
                    selectedAssetId,
                    ASSET_MARKER_SOURCE
                )
                featureMap?.let { feature ->
                    if (feature.assetId != selectedAssetId) {
                        seletedMojioFeature = feature
                        selectAsset(feature.assetId, true)
                    }
                }
            }
        }
        // Returning true consumes the event, so the map's default marker behaviour of centring the
        // camera and opening the info window does not run.
        return true
    }

    /**
     * Opens street view at the selected asset's position, titled with its normalized vehicle name;
     * does nothing when there is no selection or no location.
     */
    fun onStreetFabClicked() {
        selectedAsset?.let { asset ->
            asset.location?.toLatLng()?.let { latLng ->
                context.startActivity(
                    StreetViewActivity.newIntent(
                        context,
                        latLng,
                        VehicleUtils.normalizeVehicleName(
                            context,
                            asset.vehicle?.vehicle
                        )
                    )
                )
            }
        }
    }

    override fun onMapClick(point: LatLng) {
        touchListener.onMapNoMarkerTouched()
    }

    override fun onInfoWindowClick(marker: Marker?) {
        onInfoClickListener?.onInfoWindowClick(marker)
    }

    /**
     * With a route, reports true only if every decoded route point is inside the visible bounds; a
     * missing projection counts as visible. Without a route, it checks the roadside vehicle
     * location, falling back to the selected asset's location. No location at all gives null,
     * reported as false.
     */
    override fun onCameraMove() {
        val areAllAssetsVisible = if (tripPolyline?.polyline != null) {
            tripPolyline?.polyline?.let { polyline -> PolyUtil.decode(polyline) }?.all { latLng ->
                map?.projection?.visibleRegion?.latLngBounds?.contains(latLng) ?: true
            }
        } else {
            val currentAssetLatLng = allstateResponse?.vehicleLocation ?: selectedAsset?.location?.toLatLng()
            currentAssetLatLng?.let { latLng ->
                map?.projection?.visibleRegion?.latLngBounds?.contains(latLng)
            }
        }
        onCameraMoveListener.onCameraMove(areAllAssetsVisible ?: false)
    }

    /**
     * The selected asset and its accuracy circle are refreshed on every call, even before the map
     * is ready. Markers and camera are updated only when there is no route or the last rebuild is
     * older than 20000 ms. Example: a refresh 5000 ms after the previous one while a route is
     * shown changes no markers.
     */
    fun setAssetDeviceMap(assetDeviceMap: AssetDeviceMap?, firstLoad: Boolean) {
        this.assetDeviceMap = assetDeviceMap
        selectedAsset = assetDeviceMap?.getAsset(selectedAssetId)
        selectedAsset?.let { setDilution(it) }
        if (isMapReady()) {
            if (firstLoad) {
                loadBitmapsIntoMap()
            }
            if (tripPolyline == null ||
                (LocalTimeUtils.getCurrentLocalTime(context) - lastRefreshedTime) > POLYLINE_TIMEOUT_MS
            ) { // if polyline is not loaded, be aggressive and update asset locations
                setAssetSourceOnMap()
                if (config.autoCameraMode == MapConfiguration.AutoCameraMode.ASSETS) {
                    if (selectedAsset != null) {
                        zoomToSelectedAsset()
                    } else {
                        zoomToAllAssets()
                    }
                }
            }
        }
    }

    /**
     * Choosing a different id first clears the route, because it belongs to the previous asset.
     * Re-selecting the same id keeps it. An id not found in the asset map leaves selectedAsset
     * null and notifies nobody.
     */
    fun selectAsset(assetId: String?, fromMapEvent: Boolean) {
        val newSelectedAsset = selectedAssetId != assetId
        selectedAssetId = assetId
        selectedAsset = assetDeviceMap?.assets?.firstOrNull { asset ->
            asset.id == assetId
        }
        if (newSelectedAsset) {
            setTripPolyline(null)
        }
        selectedAsset?.let {
            zoomToSelectedAsset()
            touchListener.onAssetSelected(
                it,
                assetDeviceMap?.getDeviceWithAssetId(it.id)
            )
            if (fromMapEvent) {
                assetSelectListener.onAssetSelectedFromMap(it)
                touchListener.onMapMarkerTouched(
                    it,
                    assetDeviceMap?.getDeviceWithAssetId(it.id)
                )
            }
        }
    }

    /**
     * The non-null assertion on location relies on filterAsset rejecting assets without a
     * location, which the default filter does. In roadside ROUTING mode the driver's position is
     * added so the truck and vehicles are framed together.
     */
    fun zoomToAllAssets(filterAsset: (Asset) -> Boolean = filterByValidLocationAsset()) {
        val allLatLngs = assetDeviceMap?.assets
            ?.asSequence()
            ?.filter { asset -> filterAsset(asset) }
            ?.map { asset -> asset.location!!.toLatLng() }
            ?.toMutableList()

        if (getAllstateShowMode() == MapPresenter.AllstateDisplayMode.ROUTING) {
            allstateResponse?.driverLocation?.let {
                allLatLngs?.add(it)
            }
        }
        allLatLngs?.let {
            setAssetLocationsForCameraUpdate(it)
        }
        updateCamera()
    }

    private fun filterByValidLocationAsset(): (Asset) -> Boolean = { asset ->
        asset.location != null
    }

    /**
     * Only switches the camera mode to USER; the base presenter decides how that mode moves the
     * camera.
     */
    fun zoomToUser() {
        setMapConfig(
            getMapConfig().edit()
                .cameraMode(MapConfiguration.AutoCameraMode.USER)
                .build()
        )
    }

    /**
     * Only hands points to the camera state and does not call updateCamera itself. A route frames
     * all its decoded points; otherwise the single selected location is used. Without either, the
     * previous points stay.
     */
    fun zoomToSelectedAsset() {
        if (tripPolyline?.polyline != null) {
            val polyPoints = PolyUtil.decode(tripPolyline!!.polyline)
            setAssetLocationsForCameraUpdate(polyPoints)
        } else {
            val currentAsset = selectedAsset
            if (currentAsset?.location != null) {
                setAssetLocationsForCameraUpdate(listOf(LocationUtils.toLatLng(currentAsset.location)!!))
            }
        }
    }

    /**
     * A null padding leaves the map padding unchanged.
     */
    fun onPanelSlide(paddingForMapLogo: Float?) {
        paddingForMapLogo?.let {
            setMapBottomPadding(it)
        }
    }

    /**
     * ANCHORED turns the centre offset on and COLLAPSED turns it off; other states keep the
     * current setting. The camera is updated in every case.
     */
    fun setPanelState(previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
        if (newState == SlidingUpPanelLayout.PanelState.ANCHORED) {
            enableCenterOffset = true
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            enableCenterOffset = false
        }
        updateCamera()
    }

    /**
     * The polyline is stored before the readiness check so onMapLayout can draw it later. Null
     * clears both route sources.
     */
    fun setTripPolyline(newPolyline: TripPolyline?) {
        tripPolyline = newPolyline

        if (!isMapReady()) {
            return
        }

        this.tripPolyline?.let { tripPolyline ->
            val currentAsset = selectedAsset?.vehicle?.vehicle

            // The route is drawn only when a polyline with points exists and the selected vehicle
            // has a current trip. Otherwise both route sources are emptied. The first decoded
            // point marks the origin.
            if (tripPolyline.polyline?.let { PolyUtil.decode(it).isNotEmpty() } == true && !currentAsset?.currentTrip.isNullOrEmpty()) {
                map?.setSourceFeature(
                    VEHICLE_ROUTE_ORIGIN_SOURCE,
                    MojioFeature(
                        assetId = VEHICLE_ROUTE_ORIGIN_IMAGE,
                        latLng = PolyUtil.decode(this.tripPolyline!!.polyline!!).first(),
                        imageId = VEHICLE_ROUTE_ORIGIN_IMAGE,
                        anchorPos = AnchorPos.CENTER,
                        zPosition = ZPosition.ROUTE_ORIGIN
                    )
                )
                map?.setSourcePolyline(
                    VEHICLE_ROUTE_SOURCE,
                    this.tripPolyline!!.polyline!!,
                    context
                )
            } else {
                map?.setSourceFeatures(VEHICLE_ROUTE_ORIGIN_SOURCE)
                map?.setSourcePolyline(
                    VEHICLE_ROUTE_SOURCE
                )
            }
        } ?: run {
            map?.setSourceFeatures(VEHICLE_ROUTE_ORIGIN_SOURCE)
            map?.setSourcePolyline(
                VEHICLE_ROUTE_SOURCE
            )
        }

        // Markers are rebuilt because the selected vehicle's icon, rotation and position depend on
        // whether a route is present.
        setAssetSourceOnMap()
        if (config.autoCameraMode == MapConfiguration.AutoCameraMode.ASSETS) {
            zoomToSelectedAsset()
        }
    }

    /**
     * Radius is half the reported accuracy, e.g. accuracy 30.0 gives a 15 m circle. Zero or
     * missing accuracy draws nothing and keeps any earlier circle.
     */
    private fun setDilution(asset: Asset) {
        val accuracy = asset.location?.accuracy ?: 0.0
        if (accuracy == 0.0) return

        dilutionCircle?.remove()

        // Alpha 51 out of 255 gives the 20% opacity.
        val radius = (asset.location?.accuracy ?: 0.0) / 2
        // 20% opacity of the primary background color
        val polygonColor = ColorUtils.setAlphaComponent(
            resolveColorAttr(
                context,
                R.attr.primaryBackgroundColor
            ),
            51
        )
        dilutionCircle = map?.addCircle(
            CircleOptions()
                .center(asset.location?.toLatLng())
                .radius(radius)
                .strokeWidth(0f)
                .strokeColor(polygonColor)
                .fillColor(polygonColor)
        )

        // Stored with the geofence shapes, so the next setGeofences call removes the accuracy
        // circle too.
        dilutionCircle?.let {
            val dilution = GeofenceShape()
            dilution.circle = it
            geofencePolygonList.add(dilution)
        }
    }

    /**
     * Clears every stored shape, the accuracy circle included, then draws only the geofences whose
     * assetIds contain the selected asset id. Round geofences with a non-zero radius become
     * circles; others become polygons when they have polygon data.
     */
    fun setGeofences(geofences: List<Geofence>?) {
        geofenceList = geofences
        if (!isMapReady()) {
            return
        }

        geofencePolygonList.onEach(GeofenceShape::remove)
        geofencePolygonList.clear()

        geofenceList?.forEach { geofence ->
            val matchingAssetId = geofence.assetIds?.firstOrNull { id ->
                id == selectedAssetId
            }
            if (!matchingAssetId.isNullOrEmpty()) {
                if (geofence.isRound() &&
                    (geofence.region?.radius != null) && (geofence.region?.radius != 0f)
                ) {
                    addCircleGeofence(
                        geofence,
                        LatLng(geofence.region!!.lat, geofence.region!!.lng),
                        geofence.region!!.radius!!.toDouble()
                    )
                } else if (geofence.region?.polygon != null) {
                    val polygon: List<LatLng>? = GeofenceUtils.getPolygonCoordinates(geofence)
                    if (polygon != null) {
                        createGeofencePolygon(geofence, polygon)
                    }
                }
            }
        }
    }

    /**
     * Stroke uses the theme's primary background colour; fill depends on whether the map shows
     * satellite imagery, so the area stays readable on either base map.
     */
    private fun addCircleGeofence(geofence: Geofence, center: LatLng, radius: Double) {
        val polygonColor = resolveColorAttr(context, R.attr.primaryBackgroundColor)
        val fillColor = if (map?.mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            R.color.geofence_satellite_color
        } else {
            R.color.geofence_street_color
        }

        val circle: Circle? = map?.addCircle(
            CircleOptions()
                .center(center)
                .radius(radius)
                .strokeWidth(context.resources.getInteger(R.integer.geofence_border_width).toFloat())
                .strokeColor(polygonColor)
                .fillColor(ContextCompat.getColor(context, fillColor))
        )

        circle?.let {
            val newGeofencePolygon = GeofenceShape()
            newGeofencePolygon.circle = it
            geofencePolygonList.add(newGeofencePolygon)
        }
    }

    /**
     * Same styling as addCircleGeofence; a polygon the map fails to add is not tracked.
     */
    private fun createGeofencePolygon(
        geofence: Geofence,
        points: List<LatLng>
    ) {
        val polygonColor = resolveColorAttr(context, R.attr.primaryBackgroundColor)
        val fillColor = if (map?.mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            R.color.geofence_satellite_color
        } else {
            R.color.geofence_street_color
        }

        val polygon: Polygon? = map?.addPolygon(
            PolygonOptions()
                .addAll(points)
                .strokeWidth(context.resources.getInteger(R.integer.geofence_border_width).toFloat())
                .strokeColor(polygonColor)
                .fillColor(ContextCompat.getColor(context, fillColor))
        )
        polygon?.let {
            val newGeofencePolygon = GeofenceShape()
            newGeofencePolygon.polygon = it
            geofencePolygonList.add(newGeofencePolygon)
        }
    }

    /**
     * With an assetId, caches its icons (a null map is cached too) and registers only that
     * asset's; without one, registers the cached icons of every asset. Each image is named asset
     * id plus status suffix, matching the imageId that getVehicleFeature builds.
     */
    fun loadBitmapsIntoMap(
        assetId: String? = null,
        bitmapMap: HashMap<AssetStatus, Bitmap?>? = null
    ) {
        assetId?.let { id ->
            assetIdIconMap[id] = bitmapMap
        }
        if (isMapReady()) {
            assetDeviceMap?.let { deviceMap ->
                val assets = deviceMap.assets.filter { assetParam ->
                    assetId == null || assetParam.id == assetId
                }
                assets.forEach { asset ->
                    assetIdIconMap[asset.id]?.let {
                        it.forEach { entry ->
                            map?.addBitmap(asset.id + entry.key.suffix, entry.value)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs inside setAssetSourceOnMap, after vehicle features are added and before they are
     * published, so changes here reach the map. The camera mode is set to ROADSIDE first; NONE
     * display mode resets it to ASSETS and registers a null truck image.
     */
    private fun addAllstateTruckToFeatures() {
        if (!isMapReady()) {
            return
        }
        allstateResponse?.let { response ->
            response.driverLocation?.let { driverLocation ->
                val allstateLatLng = LatLng(driverLocation.latitude, driverLocation.longitude)
                config.autoCameraMode = MapConfiguration.AutoCameraMode.ROADSIDE
                val bitmap = when (getAllstateShowMode()) {
                    MapPresenter.AllstateDisplayMode.NONE -> {
                        config.autoCameraMode = MapConfiguration.AutoCameraMode.ASSETS
                        null
                    }
                    // The selected vehicle's own feature is removed because in APPROACHING status
                    // the truck feature takes the selected asset id. The vehicle's decorated icon
                    // is then shown at the truck's position.
                    MapPresenter.AllstateDisplayMode.APPROACHING -> {
                        // check if old feature is same as new selected asset
                        val oldSelectedAssetFeature = features.firstOrNull {
                            it.assetId == selectedAssetId
                        }
                        if (oldSelectedAssetFeature != null) { // remove old asset
                            features.remove(oldSelectedAssetFeature)
                        }
                        val selectedAssetVehicle = assetDeviceMap?.assets?.firstOrNull { asset ->
                            asset.isVehicle() && asset.vehicle?.vehicle?.id == selectedAssetId
                        }?.vehicle

                        selectedAssetVehicle?.decoration?.let { decoration ->
                            (context.getDrawable(decoration.model!!.onlineIconId))?.let { drawable ->
                                MapMarkerUtils.buildCircleWithRightTopCircleMarker(context, drawable, resolveColorRes(context, decoration.color!!.getColorId(context)))
                            }
                        }
                    }
                    else -> MapMarkerUtils.buildCircleMarker(context, context.getDrawable(R.drawable.ic_tow_truck), ContextCompat.getColor(context, R.color.red))
                }

                zoomByAllstate()

                map?.addBitmap(TRUCK_IMAGE, bitmap)

                features.add(getTruckFeature(allstateLatLng, response.status))
            }
        }
    }

    /**
     * Active request statuses keep the current camera target. Cancelled or completed requests go
     * back to the selected asset and drop the response, so later rebuilds show no truck. Any other
     * status frames all assets.
     */
    private fun zoomByAllstate() {
        when (allstateResponse?.status) {
            AllstateRequestStatus.LOADED, AllstateRequestStatus.AT_DROP_OFF, AllstateRequestStatus.APPROACHING -> {
                updateCamera()
            }
            AllstateRequestStatus.CANCELLED, AllstateRequestStatus.COMPLETED -> {
                zoomToSelectedAsset()
                allstateResponse = null
            }
            else -> zoomToAllAssets()
        }
    }

    /**
     * Records the refresh time used by setAssetDeviceMap's timeout, then rebuilds features from
     * scratch. Each vehicle is added first, then the truck, and the whole list is published to the
     * marker source at once.
     */
    private fun setAssetSourceOnMap(
        filterAsset: (Asset) -> Boolean = filterByValidLocationAsset()
    ) {
        lastRefreshedTime = LocalTimeUtils.getCurrentLocalTime(context)
        features.clear()

        assetDeviceMap?.assets?.filter(filterAsset)?.forEach { asset ->
            features.add(getVehicleFeature(asset))
        }

        addAllstateTruckToFeatures()

        map?.setSourceFeatures(ASSET_MARKER_SOURCE, features)
    }

    private fun getTruckFeature(location: LatLng, status: AllstateRequestStatus): MojioFeature {
        return when (status) {
            // In active statuses the truck uses selectedAssetId, so it stands in for the selected
            // asset. Other statuses, and no selection, use TRUCK_ID.
            AllstateRequestStatus.APPROACHING, AllstateRequestStatus.LOADED, AllstateRequestStatus.AT_DROP_OFF ->
                MojioFeature(
                    assetId = selectedAssetId ?: TRUCK_ID,
                    latLng = location,
                    imageId = TRUCK_IMAGE,
                    anchorPos = AnchorPos.BOTTOM,
                    currentSelected = true
                )
            else ->
                MojioFeature(
                    assetId = TRUCK_ID,
                    latLng = location,
                    imageId = TRUCK_IMAGE,
                    anchorPos = AnchorPos.BOTTOM,
                    currentSelected = true
                )
        }
    }

    /**
     * The status suffix picks one of the cached icons. A selected vehicle with a non-empty route
     * sits at the route's last point. Otherwise it uses the roadside vehicle location when
     * present, else its own location. Example: a selected DRIVING vehicle without a route gets the
     * ONLINE icon, a bottom anchor and no rotation.
     */
    private fun getVehicleFeature(asset: Asset): MojioFeature {
        val currentAssetState = VehicleState.fromVehicle(context, asset.vehicle!!.vehicle)

        // driving icon with heading, unless it's the selected asset without a trip polyline
        val isDriving = (currentAssetState == VehicleState.DRIVING) &&
            (tripPolyline?.polyline != null || selectedAsset?.id != asset.id)

        val suffix = when (currentAssetState) {
            VehicleState.DRIVING -> if (isDriving) {
                AssetStatus.DRIVING
            } else {
                AssetStatus.ONLINE
            }.suffix
            // Vehicles that are offline, unplugged or driving but offline all share the offline
            // icon.
            VehicleState.OFFLINE, VehicleState.DRIVING_BUT_OFFLINE, VehicleState.UNPLUGGED ->
                AssetStatus.OFFLINE.suffix
            VehicleState.PARKED, VehicleState.OFFLINE_SEARCHING ->
                AssetStatus.ONLINE.suffix
        }
        val current = MojioFeature(
            assetId = asset.id!!,
            latLng = if (selectedAssetId == asset.id && tripPolyline?.polyline?.let { PolyUtil.decode(it).isNotEmpty() } == true) {
                PolyUtil.decode(tripPolyline!!.polyline).last()
            } else {
                ((if (selectedAssetId == asset.id) allstateResponse?.vehicleLocation else null) ?: asset.location!!.toLatLng())!!
            },
            imageId = asset.id + suffix,
            anchorPos = if (isDriving) AnchorPos.CENTER else AnchorPos.BOTTOM,
            rotation = if (isDriving) MapUtils.getBearing(asset.vehicle!!.vehicle.heading) else 0f,
            currentSelected = selectedAsset?.id == asset.id,
            addressNameTag = AddressNameTag(
                address = asset.vehicle?.vehicle?.location?.address?.formattedAddress
                    ?: "No address",
                name = VehicleUtils.normalizeVehicleName(
                    context,
                    asset.vehicle?.vehicle
                )
            )
        )

        return current
    }

    /**
     * A non-null response switches the camera to ROADSIDE mode, and null switches back to ASSETS.
     * Markers are then rebuilt so the truck is added or removed.
     */
    fun setRoadsideAssistanceProvider(response: RoadsideHomeData?) {
        allstateResponse = response
        setMapConfig(
            getMapConfig().edit()
                .cameraMode(
                    if (allstateResponse == null) {
                        MapConfiguration.AutoCameraMode.ASSETS
                    } else {
                        MapConfiguration.AutoCameraMode.ROADSIDE
                    }
                )
                .build()
        )

        setAssetSourceOnMap()
    }
}
