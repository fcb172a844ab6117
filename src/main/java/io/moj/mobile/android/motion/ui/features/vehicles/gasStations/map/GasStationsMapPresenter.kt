package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.price
import io.moj.mobile.android.motion.ui.shared.AssetStatus
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.ui.shared.MapPresenter
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.ui.shared.ZPosition
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.extension.addBitmap
import io.moj.mobile.android.motion.util.extension.setSourceFeatures
import java.util.Locale

/**
 * The gas stations map: a price marker per station (for the fuel of [filter]), the vehicles, and the
 * user. A tapped station marker, or one picked in the card list under the map, is shown selected;
 * camera moves are reported to the [callback] so the screen can search where the map now is.
 * State set before the map is ready is kept and drawn once it is.
 */
class GasStationsMapPresenter(
    fragmentManager: FragmentManager,
    mapAndNavigationContainer: FrameLayout,
    configuration: MapConfiguration
) : MapPresenter(fragmentManager, GasStationsMapPresenter::class.java.simpleName, mapAndNavigationContainer, configuration),
    GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
    GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {

    interface MapCallback {
        fun context(): Context?

        /** The user started moving the map; the recenter button is offered when enabled. */
        fun onStartedMovingMap(enableRecenterButton: Boolean)

        fun onFinishedMovingMap(enableRecenterButton: Boolean)

        /**
         * The map now shows [position] with [radius] meters to its corners. onCameraIdle is true
         * when the app moved the camera, false when the user did.
         */
        fun onNewMapCenterPoint(position: LatLng, radius: Double, onCameraIdle: Boolean)

        fun onGasStationMarkerSelected(gasStation: GasStation)

        fun onMarkerSelectionCleared()
    }

    var callback: MapCallback? = null

    /** Where the search is; the camera starts there and recenter() comes back to it. */
    var center: LatLng? = null

    /** The fuel whose prices the markers show. */
    var filter: GasStationsFilter = GasStationsFilter.Unleaded

    /** The feature shown selected: the vehicle at first, then the station picked. */
    var selectedAssetId: String? = null
        set(value) {
            field = value
            refreshSelection()
        }

    private var assetDeviceMap: AssetDeviceMap? = null
    private val assetBitmaps = HashMap<String, HashMap<AssetStatus, Bitmap?>>()
    private val gasStations = ArrayList<GasStation>()
    private val stationFeatures = ArrayList<MojioFeature>()
    private val assetFeatures = ArrayList<MojioFeature>()
    private var movedByUser = false

    init {
        mapFragment.setOnTouchListener(this)
    }

    override fun onMapLayout(mapView: View) {
        super.onMapLayout(mapView)
        map?.setOnMarkerClickListener(this)
        map?.setOnMapClickListener(this)
        map?.setOnCameraMoveStartedListener(this)
        map?.setOnCameraIdleListener(this)
        showPersonMarker()
        center?.let { moveCameraTo(it, false) }
        assetBitmaps.keys.forEach { addAssetBitmaps(it) }
        drawAssets()
        drawGasStations()
    }

    // region stations

    fun setGasStations(stations: List<GasStation>) {
        gasStations.clear()
        gasStations.addAll(stations)
        drawGasStations()
    }

    fun clearGasStations() {
        gasStations.clear()
        drawGasStations()
    }

    /**
     * The station picked in the card list: its marker is selected and the camera goes to it.
     */
    fun onGasStationSelectedByBottomSlider(gasStation: GasStation) {
        selectedAssetId = gasStation.featureId()
        gasStation.latLng()?.let { moveCameraTo(it, true) }
    }

    private fun drawGasStations() {
        if (!isMapReady()) return
        stationFeatures.clear()
        gasStations.forEach { station ->
            val position = station.latLng() ?: return@forEach
            val id = station.featureId()
            val priceText = station.price(filter)?.let { String.format(Locale.US, "$%.2f", it) } ?: "-"
            map?.addBitmap(id, MapMarkerUtils.buildGasStationPinMarker(context, Color.TRANSPARENT, priceText))
            map?.addBitmap(id + SELECTED_SUFFIX,
                MapMarkerUtils.buildGasStationSelectedPinMarker(context, Color.TRANSPARENT, priceText, true))
            stationFeatures.add(MojioFeature(
                assetId = id,
                latLng = position,
                imageId = id,
                selectedImageId = id + SELECTED_SUFFIX,
                currentSelected = id == selectedAssetId,
                zPosition = ZPosition.BACKGROUND
            ))
        }
        map?.setSourceFeatures(GAS_STATION_SOURCE, stationFeatures)
    }

    // endregion

    // region vehicles

    /**
     * The marker images of an asset (kept until the map is ready).
     */
    fun loadBitmapsIntoMap(assetId: String, bitmapMap: HashMap<AssetStatus, Bitmap?>) {
        assetBitmaps[assetId] = bitmapMap
        if (isMapReady()) {
            addAssetBitmaps(assetId)
        }
    }

    fun setAssetDeviceMap(assetDeviceMap: AssetDeviceMap?, firstLoad: Boolean) {
        this.assetDeviceMap = assetDeviceMap
        if (firstLoad) {
            assetBitmaps.keys.forEach { addAssetBitmaps(it) }
        }
        drawAssets()
    }

    private fun addAssetBitmaps(assetId: String) {
        if (!isMapReady()) return
        assetBitmaps[assetId]?.forEach { (status, bitmap) -> map?.addBitmap(assetId + status.suffix, bitmap) }
    }

    private fun drawAssets() {
        if (!isMapReady()) return
        assetFeatures.clear()
        assetDeviceMap?.assets?.forEach { asset ->
            val id = asset.id ?: return@forEach
            val position = LocationUtils.toLatLng(asset.location) ?: return@forEach
            assetFeatures.add(MojioFeature(
                assetId = id,
                latLng = position,
                imageId = id + AssetStatus.ONLINE.suffix,
                currentSelected = id == selectedAssetId,
                zPosition = ZPosition.PERSON
            ))
        }
        map?.setSourceFeatures(ASSET_MARKER_SOURCE, assetFeatures)
    }

    // endregion

    // region camera and selection

    /**
     * The camera goes back to latLng, which becomes the new center.
     */
    fun recenter(latLng: LatLng) {
        center = latLng
        moveCameraTo(latLng, true)
    }

    /**
     * Two points count as the same place when they are less than [SAME_LOCATION_METERS] apart. A
     * missing second point is never the same.
     */
    fun isTheSameLocation(position: LatLng, other: LatLng?): Boolean =
        other != null && LocationUtils.distanceBetween(position, other) < SAME_LOCATION_METERS

    private fun moveCameraTo(latLng: LatLng, animate: Boolean) {
        if (!isMapReady()) return
        // The app places the camera from now on; location updates no longer move it.
        config.autoCameraMode = MapConfiguration.AutoCameraMode.OFF
        movedByUser = false
        val update = CameraUpdateFactory.newLatLngZoom(latLng, SEARCH_ZOOM)
        if (animate) map?.animateCamera(update) else map?.moveCamera(update)
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        val feature = stationFeatures.firstOrNull { it.googleMapMarker == marker } ?: return true
        val station = gasStations.firstOrNull { it.featureId() == feature.assetId } ?: return true
        selectedAssetId = feature.assetId
        callback?.onGasStationMarkerSelected(station)
        return true
    }

    override fun onMapClick(point: LatLng) {
        if (selectedAssetId != null) {
            callback?.onMarkerSelectionCleared()
        }
    }

    override fun onCameraMoveStarted(reason: Int) {
        movedByUser = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
        if (movedByUser) {
            config.autoCameraMode = MapConfiguration.AutoCameraMode.OFF
            callback?.onStartedMovingMap(true)
        }
    }

    override fun onCameraIdle() {
        val target = map?.cameraPosition?.target ?: return
        val corner = map?.projection?.visibleRegion?.farRight
        val radius = corner?.let { LocationUtils.distanceBetween(target, it) } ?: 0.0
        callback?.onFinishedMovingMap(!isTheSameLocation(target, center))
        callback?.onNewMapCenterPoint(target, radius, !movedByUser)
        movedByUser = false
    }

    private fun refreshSelection() {
        (stationFeatures + assetFeatures).forEach { feature ->
            val selected = feature.assetId == selectedAssetId
            if (feature.selected != selected) {
                feature.selected = selected
            }
        }
    }

    // endregion

    private fun GasStation.featureId(): String = "$GAS_STATION_SOURCE${stationId ?: "$latitude,$longitude"}"

    private fun GasStation.latLng(): LatLng? {
        val lat = latitude ?: return null
        val lng = longitude ?: return null
        return LatLng(lat, lng)
    }

    companion object {
        const val GAS_STATION_SOURCE = "GAS_STATION_SOURCE"
        private const val SELECTED_SUFFIX = "_selected"
        private const val SEARCH_ZOOM = 12f
        private const val SAME_LOCATION_METERS = 10.0
    }
}
