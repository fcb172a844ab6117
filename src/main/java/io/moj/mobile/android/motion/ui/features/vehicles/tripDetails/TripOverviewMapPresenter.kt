/*
 * Shows one vehicle trip on a Google Map hosted in a fragment that is placed into a container
 * view. It draws the route polyline, start and end markers, harsh-event markers and speeding
 * markers, and fits the camera to the route. The host forwards lifecycle calls to the map
 * fragment. onCreate requests the map, and onMapReady configures it and asks MapUtils to report
 * layout. onMapLayout then sets isMapLayoutResolved, registers marker bitmaps, and replays any
 * trip and speeding violations that were stored earlier. eventFeatures is the shared marker list:
 * it is rebuilt per trip, extended by speeding violations, pushed to EVENTS_SOURCE, and its
 * selected flags are changed by the highlight methods and marker clicks.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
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
import com.google.maps.android.PolyUtil
import com.metropcs.metrosmartride.R

import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.enums.HarshEventType
import io.moj.java.sdk.model.enums.SpeedUnit
import io.moj.java.sdk.model.values.HarshEvent
import io.moj.java.sdk.model.values.IdleEvent
import io.moj.java.sdk.model.values.SpeedingViolation
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.helper.supportDriverScoring
import io.moj.mobile.android.motion.ui.shared.AddressNameTag
import io.moj.mobile.android.motion.ui.shared.AnchorPos
import io.moj.mobile.android.motion.ui.shared.InfractionTag
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.ui.shared.TouchableGoogleMapFragment
import io.moj.mobile.android.motion.ui.shared.streetview.CustomInfoAdapter
import io.moj.mobile.android.motion.ui.shared.streetview.StreetViewActivity
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.extension.addBitmap
import io.moj.mobile.android.motion.util.extension.deselectAllMarkers
import io.moj.mobile.android.motion.util.extension.onMarkerSelected
import io.moj.mobile.android.motion.util.extension.setSourceFeatures
import io.moj.mobile.android.motion.util.extension.setSourcePolyline
import io.moj.mobile.android.motion.util.extension.setSpeedingPolyline
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.view.ViewUtils

/**
 * A null listener marks a map without navigation, which changes how clicks are handled.
 * enableDragging is only read when the map becomes ready, and config.initialCamera only when the
 * fragment is created.
 */
class TripOverviewMapPresenter(
    fragmentManager: FragmentManager,
    fragmentTag: String,
    mapAndNavigationContainer: FrameLayout,
    var vehicleId: String,
    var listener: Listener?,
    var enableDragging: Boolean,
    var config: MapConfiguration,
    val vehicleName: String? = null
) : View.OnTouchListener, OnMapReadyCallback,
    MapUtils.MapLayoutListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
    AssetDeviceMapLoaderCallbacks.Listener, GoogleMap.OnInfoWindowClickListener {

    companion object {
        /**
         * Passed to startActivityForResult when the Street View screen opens from an info window.
         */
        private const val REQUEST_CODE_STREET_VIEW = 1

        /**
         * Used by updateCamera when the bounds span less than MIN_BOUNDS_DISTANCE_METERS, so that
         * a tiny route is not fitted to an extreme zoom.
         */
        const val DEFAULT_CAMERA_ZOOM = 16f

        // Layer image IDs.
        const val ORIGIN_IMAGE = "Origin"

        // Layer source IDs.
        const val TRIP_POLYLINE_SOURCE = "TRIP_POLYLINE_SOURCE"
        const val TRIP_SPEED_POLYLINE_SOURCE = "TRIP_SPEED_POLYLINE_SOURCE"
        const val EVENTS_SOURCE = "EVENTS_SOURCE"

        // Constant distance to determine whether to zoom in or not.
        const val MIN_BOUNDS_DISTANCE_METERS = 50

        /**
         * Appended to a base image ID to name its selected-state bitmap; for example, ACCEL_IMAGE
         * + SELECTED gives "AccelerationSelected".
         */
        const val SELECTED: String = "Selected"

        /**
         * END_SOURCE is one of the sources cleared by deselectAllMarkers and searched by
         * onMarkerSelected.
         */
        const val END_SOURCE: String = "END_SOURCE"
        /**
         * START_SOURCE holds only the origin marker, placed at the first decoded polyline point.
         */
        const val START_SOURCE: String = "START_SOURCE"

        val TAG: String = TripOverviewMapPresenter::class.java.simpleName

        /**
         * Given in dp and converted to pixels in init. The result is used as map padding on the
         * top, left and right sides and as the padding for newLatLngBounds.
         */
        const val MAP_CAMERA_BOUNDS_TOP_LEFT_RIGHT_PADDING = 15f

        const val CORNERING_IMAGE = "Cornering"

        const val ACCEL_IMAGE = "Acceleration"

        const val IDLE_IMAGE = "Idle"

        const val DECEL_IMAGE = "Deceleration"

        const val SPEEDING_IMAGE = "Speeding"

        const val DESTINATION_IMAGE = "Destination"
    }

    /**
     * Pixel value of MAP_CAMERA_BOUNDS_TOP_LEFT_RIGHT_PADDING for the current display density.
     */
    private val padding: Int
    private val context: Context
    /**
     * Set once in onMapLayout. Until then, setTrip, renderSpeedingViolations, setPolyline and
     * updateCamera only store state or return.
     */
    private var isMapLayoutResolved: Boolean = false
    /**
     * Null until onMapReady. Every use goes through a safe call, so map work requested earlier is
     * silently skipped.
     */
    private var map: GoogleMap? = null
    /**
     * Kept even before layout resolves, so that onMapLayout can replay it and
     * setZoomBoundsToFirstAndLastPoint can read its polyline.
     */
    private var trip: Trip? = null
    private val mapFragment: TouchableGoogleMapFragment
    /**
     * The map container. It stays invisible until onMapReady, and hideMap and toFullScreenMap hide
     * it again.
     */
    var mapView: View? = null
    /**
     * Markers for EVENTS_SOURCE. convertEventsToMarkerFeatures clears and refills it with harsh
     * events, and renderSpeedingViolations appends to it.
     */
    private var eventFeatures = arrayListOf<MojioFeature>()
    /** Violations given before the layout resolved, drawn once onMapLayout has replayed the trip. */
    private var pendingSpeedingViolations: Pair<List<SpeedingViolation>, UnitConversionManager>? = null
    /**
     * False while a marker group is highlighted. Marker clicks are then swallowed without changing
     * the selection.
     */
    private var showMarkerInfoWindow: Boolean = true
    /**
     * Built only after the asset map reports a vehicle with a decoration. Until then setupImages
     * registers DESTINATION_IMAGE with this null value.
     */
    private var destinationBitmap: Bitmap? = null
    /**
     * Asset ID of the last selected event or end marker. It is passed to onMarkerSelected so that
     * the previous selection can be handled, and map clicks clear it.
     */
    private var selectedMarkerId: String? = null

    /**
     * The container must hold a view with R.id.container_map, because the fragment transaction
     * reads mapView!!.id and throws otherwise. The transaction is committed, not executed
     * immediately.
     */
    init {
        context = mapAndNavigationContainer.context
        val res = context.resources
        padding = ViewUtils.dpToPx(res, MAP_CAMERA_BOUNDS_TOP_LEFT_RIGHT_PADDING).toInt()
        mapView =
            mapAndNavigationContainer.findViewById(R.id.container_map)
        mapView?.visibility = View.INVISIBLE

        // Initialize the map.
        mapFragment = config.initialCamera?.let { initialCamera ->
            val options =
                GoogleMapOptions().camera(CameraPosition.Builder().target(initialCamera).build())
            TouchableGoogleMapFragment.newInstance(options)
        } ?: TouchableGoogleMapFragment.newInstance()
        fragmentManager.beginTransaction()
            .replace(mapView!!.id, mapFragment, fragmentTag)
            .commit()
    }

    /**
     * Must be called, or onMapReady and everything that follows it never runs.
     */
    fun onCreate() {
        mapFragment.getMapAsync(this)
    }

    fun onStart() {
        mapFragment.onStart()
    }

    fun onResume() {
        mapFragment.onResume()
    }

    fun onPause() {
        mapFragment.onPause()
    }

    /**
     * Requires a non-null bundle; a null outState throws before the fragment is reached.
     */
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
        try {
            mapFragment.onDestroyView()
        } catch (e: NullPointerException) {

        }
    }
    
    fun hideMap() {
        mapView?.visibility = View.INVISIBLE
    }

    /**
     * Returns false, so a touch delivered here is never consumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false
    }

    /**
     * Without driver scoring, a navigation map (listener set) goes full screen, and any other map
     * just clears the selection. With driver scoring, only the stored selection ID is cleared and
     * the listener is told, without the deselectAllMarkers call.
     */
    override fun onMapClick(point: LatLng) {
        //Only if driver score is not available, the current design logic applies
        if (!context.supportDriverScoring()) {
            if (listener != null) {
                toFullScreenMap()
            } else {
                // On non-nav maps, clicking anywhere should deselect the marker.
                selectedMarkerId = null
                map?.let { googleMap ->
                    googleMap.deselectAllMarkers(EVENTS_SOURCE, END_SOURCE)
                }
            }
        } else {
            selectedMarkerId = null
            listener?.onMapClicked()
        }
    }

    /**
     * Returning true marks the click as handled by this code, so the map's default marker behavior
     * does not run. onMarkerSelected returns the clicked feature or null, and only a non-null
     * result replaces selectedMarkerId.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (!showMarkerInfoWindow) {
            return true
        }
        if (!context.supportDriverScoring() && listener != null) {
            toFullScreenMap()
        }
        map?.let { googleMap ->
            val clickedFeature =
                googleMap.onMarkerSelected(marker, selectedMarkerId, EVENTS_SOURCE, END_SOURCE)
            if (clickedFeature != null) {
                selectedMarkerId = clickedFeature.assetId
                clickedFeature.selected = true
            }
        }
        return true
    }

    /**
     * Fits the camera, clears every highlight, then flags each feature whose base image matches
     * the type. Info windows are turned off until unHighLightAll runs. MinOverSpeedLimit matches
     * the features added by renderSpeedingViolations.
     */
    fun highLightMarkerGroup(infractionType: InfractionType) {
        setZoomBoundsToFirstAndLastPoint()
        // unHighLightAll sets showMarkerInfoWindow back to true and fits the camera again, so the
        // false assignment must come after this call.
        unHighLightAll()
        val targetImageId = when (infractionType) {
            InfractionType.RapidAccels -> ACCEL_IMAGE
            InfractionType.MinOverSpeedLimit -> SPEEDING_IMAGE
            InfractionType.HarshBrakes -> DECEL_IMAGE
            InfractionType.Cornering -> CORNERING_IMAGE
        }
        showMarkerInfoWindow = false
        eventFeatures.filter { feature ->
            feature.imageId == targetImageId
        }.forEach { feature ->
            feature.selected = true
        }
    }

    /**
     * Restores marker clicks, clears all selected flags and refits the camera to the route.
     */
    fun unHighLightAll() {
        showMarkerInfoWindow = true
        eventFeatures.forEach { feature ->
            feature.selected = false
        }
        setZoomBoundsToFirstAndLastPoint()
    }

    /**
     * Both toggles act only once the map is ready; before that the call has no effect.
     */
    fun enableDragging() {
        map?.uiSettings?.isAllGesturesEnabled = true
    }

    fun disableDragging() {
        map?.uiSettings?.isAllGesturesEnabled = false
    }

    /**
     * Appends to eventFeatures without clearing it, so each call adds its markers again. A later
     * setTrip clears the list and drops these speeding features. Before the layout resolves, the
     * violations are kept for onMapLayout.
     */
    fun renderSpeedingViolations(speedingViolations: List<SpeedingViolation>, unitConversionManager: UnitConversionManager) {
        // Only the latest call before layout is kept, because each call overwrites the pending
        // pair.
        if (!isMapLayoutResolved) {
            pendingSpeedingViolations = speedingViolations to unitConversionManager
            return
        }
        speedingViolations.forEach { speedingViolation ->
            val pos = speedingViolation.endLocation
            val ts = speedingViolation.endTimestamp
            // Coordinates pass through Float, which drops them to single precision, in the same
            // way as the harsh-event markers.
            val loc = LatLng(pos.lat.toFloat().toDouble(), pos.lng.toFloat().toDouble())
            val name = SPEEDING_IMAGE + SELECTED
            val anchorPos = AnchorPos.BOTTOM_EVENT_SPEED_VIOLATION
            // Each violation gets its own bubble bitmap with its speed and duration text. This is
            // set as the feature's specific selected image, unlike the shared SPEEDING_IMAGE +
            // SELECTED bitmap, which has no bubble.
            val bitmap = MapMarkerUtils.buildTripEventMarkerWithBubble(context, MapMarkerUtils.EventIcon.SPEEDING, R.color.infraction_min_over_speed_limit, true, getInfoWindowTextForSpeeding(speedingViolation, unitConversionManager))
            // The end timestamp serves as the asset ID, so two violations that end at the same
            // timestamp share one ID.
            val mojioFeature = MojioFeature(
                assetId = ts, latLng = loc,
                imageId = SPEEDING_IMAGE,
                selectedImageId = name,
                anchorPos = anchorPos,
                featureSpecificSelectedImage = bitmap,
                infoText = getInfoWindowTextForSpeeding(speedingViolation, unitConversionManager),
                infractionTag = InfractionTag(R.color.infraction_min_over_speed_limit)
            )
            eventFeatures.add(
                mojioFeature
            )
        }
        // Source IDs are numbered by list position, for example TRIP_SPEED_POLYLINE_SOURCE0 and
        // TRIP_SPEED_POLYLINE_SOURCE1. A later call reuses the same IDs from index 0.
        speedingViolations.withIndex().forEach { (index, speedingViolation) ->
            val sourceId = "$TRIP_SPEED_POLYLINE_SOURCE$index"
            map?.setSpeedingPolyline(sourceId, speedingViolation.polyline, context)
        }
        // Pushes the whole list, harsh-event markers included, so EVENTS_SOURCE shows both kinds.
        map?.setSourceFeatures(EVENTS_SOURCE, eventFeatures)
    }

    /**
     * Does nothing until a trip is set. Callers check that listener is non-null before calling,
     * which the !! below relies on.
     */
    private fun toFullScreenMap() {
        trip ?: return
        mapView?.visibility = View.INVISIBLE
        listener!!.onMapClicked()
    }

    /**
     * Bottom padding is 0, while the other sides use the converted dp padding. Tilt and rotation
     * are forced off whatever enableDragging is.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        map?.setInfoWindowAdapter(CustomInfoAdapter(context))
        map?.setOnInfoWindowClickListener(this)
        map?.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.google_map_style))

        map?.apply {
            //  Handle padding and on click events.
            setPadding(padding, padding, padding, 0)
            setOnMapClickListener(this@TripOverviewMapPresenter)
            setOnMarkerClickListener(this@TripOverviewMapPresenter)

            //  Gestures follow enableDragging; tilt and rotation are always disabled.
            with(uiSettings) {
                isAllGesturesEnabled = enableDragging
                isTiltGesturesEnabled = false
                isRotateGesturesEnabled = false
            }
        }

        // Initialize the map layout.
        MapUtils.initializeMapLayout(mapFragment.view!!, this)
        mapView?.visibility = View.VISIBLE
    }

    /**
     * Images are registered before the trip is replayed, so features that name an image ID can
     * find its bitmap. This replays a trip passed to setTrip, then the speeding violations passed
     * to renderSpeedingViolations, before the layout resolved.
     */
    override fun onMapLayout(mapView: View) {
        // Set first, because setTrip, renderSpeedingViolations, setPolyline and updateCamera all
        // return early while it is false.
        isMapLayoutResolved = true
        setupImages()

        // Replaying the trip rebuilds eventFeatures from scratch, so it must run before the
        // pending speeding violations are appended.
        trip?.let {
            setTrip(it)
        }
        pendingSpeedingViolations?.let { (violations, units) -> renderSpeedingViolations(violations, units) }
        // Cleared after replay so that a later layout callback does not add the same speeding
        // markers a second time.
        pendingSpeedingViolations = null
    }

    /**
     * Only an asset that is a vehicle with a non-null decoration produces a destination bitmap.
     * After layout, the bitmap is registered right away under DESTINATION_IMAGE. Before layout,
     * setupImages picks up the stored value.
     */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        val vehicle = assetDeviceMap?.getAsset(vehicleId)
            ?.takeIf { it.isVehicle }?.vehicle
        if (vehicle?.decoration != null) {
            destinationBitmap = MapMarkerUtils.buildLocationMarker(
                context,
                context.resolveColorAttr(R.attr.lastTripCardPinTint))
            if (isMapLayoutResolved) {
                map?.let { googleMap ->
                    googleMap.addBitmap(DESTINATION_IMAGE, destinationBitmap)
                }
            }
        }
    }

    /**
     * Hides the info window and opens Street View at the marker position. The title comes from an
     * AddressNameTag in the marker's tag, or an empty string when the tag holds none.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        marker?.hideInfoWindow()

        val intent: Intent? = marker?.run {
            position?.let { position ->
                StreetViewActivity.newIntent(
                    context,
                    position,
                    (tag as AddressNameTag?)?.name.orEmpty()
                )
            }
        }
        mapFragment.startActivityForResult(intent, REQUEST_CODE_STREET_VIEW)
    }

    /**
     *Method is used to render trip route
     * @param trip Trip object to be displayed on map
     */
    fun setTrip(trip: Trip) {
        // Stored before the layout check so that onMapLayout can replay it.
        this.trip = trip

        // Don't continue if the map layout wasn't resolved.
        if (!isMapLayoutResolved) {
            return
        }

        // Revert all previous map markers.
        convertEventsToMarkerFeatures(trip)
        // Update polyline.
        trip.polyline?.let { tripPolyline ->
            setPolyline(tripPolyline)
        }

        // Update map with events.
        map?.setSourceFeatures(EVENTS_SOURCE, eventFeatures)
    }

    /**
     * An empty decoded polyline is skipped, because LatLngBounds.Builder.build throws when no
     * point has been included.
     */
    private fun setZoomBoundsToFirstAndLastPoint() {
        this.trip?.polyline?.let { polyline ->
            PolyUtil.decode(polyline).takeIf { it.size >= 1 }?.let { polylinePoints ->
                updateCamera(polylinePoints)
            }
        }
    }

    /**
     * Clearing here also drops any speeding features appended earlier. Only acceleration,
     * deceleration and turning events become markers, so the filter guarantees that one of the
     * three image IDs is chosen.
     */
    private fun convertEventsToMarkerFeatures(trip: Trip) {
        eventFeatures.clear()

        // Trip events
        trip.harshEvents?.filter {
            val harshEventState = it.harshEventState
            val eventType = it.harshEventState.eventType
            harshEventState.eventType == HarshEventType.ACCELERATION || eventType == HarshEventType.DECELERATION || eventType == HarshEventType.TURNING
        }?.forEachIndexed { index, harshEventIncidence ->
            val imageId: String = when(harshEventIncidence.harshEventState.eventType) {
                HarshEventType.ACCELERATION -> ACCEL_IMAGE
                HarshEventType.DECELERATION -> DECEL_IMAGE
                HarshEventType.TURNING -> CORNERING_IMAGE
                else -> ""
            }
            // Events without a location add no marker but still use up an index, so the ID
            // suffixes can skip numbers.
            harshEventIncidence.location?.apply {
                // The suffix is the 1-based position among filtered events; for example, the third
                // kept event gets "3" appended to its timestamp.
                val id = harshEventIncidence.harshEventState.timestamp + (index + 1).toString()

                val loc = LatLng(
                    lat.toFloat().toDouble(),
                    lng.toFloat().toDouble()
                )
                eventFeatures.add(MojioFeature(
                    assetId = id,
                    latLng = loc,
                    imageId = imageId,
                    selectedImageId = imageId + SELECTED,
                    anchorPos = AnchorPos.BOTTOM_EVENT,
                    infoText = getInfoWindowText(harshEventIncidence)
                ))
            }
        }
    }

    /**
     * The origin marker uses the first decoded point and the destination marker the last. A
     * one-point polyline puts both markers on the same spot.
     */
    private fun setPolyline(tripPolyline: String) {
        if (!isMapLayoutResolved) {
            return
        }

        // Don't zoom if there is no polyline.
        val polylinePoints = PolyUtil.decode(tripPolyline).takeIf { it.size >= 1 } ?: return

        // Update trip start and end markers
        map?.setSourceFeatures(START_SOURCE, listOf(
            MojioFeature(
                assetId = ORIGIN_IMAGE,
                latLng = polylinePoints.first(),
                imageId = ORIGIN_IMAGE,
                anchorPos = AnchorPos.CENTER
            ))
        )
        // The destination marker carries the current trip's end address and the vehicle name in an
        // AddressNameTag.
        map?.setSourceFeatures(END_SOURCE, listOf(
            MojioFeature(
                assetId = DESTINATION_IMAGE,
                latLng = polylinePoints.last(),
                imageId = DESTINATION_IMAGE,
                anchorPos = AnchorPos.BOTTOM,
                addressNameTag = AddressNameTag(
                    address = trip?.endLocation?.address?.formattedAddress,
                    vehicleName = vehicleName
                )
            ))
        )

        // Set polyline.
        map?.setSourcePolyline(TRIP_POLYLINE_SOURCE, tripPolyline, context)

        // Update the bounds of the polyline
        updateCamera(polylinePoints)
    }

    /**
     * Builds bounds around every point. If the corner-to-corner distance is under 50 m, the camera
     * centers on the bounds at zoom 16. For example, a single point gives a distance of 0, so the
     * map centers there. A route spanning 2 km is fitted with the pixel padding instead.
     */
    private fun updateCamera(latLngList: List<LatLng>) {
        if (!isMapLayoutResolved) {
            return
        }
        // Determine the intended camera position.
        val boundsBuilder = LatLngBounds.Builder()
        latLngList.forEach {
            boundsBuilder.include(it)
        }
        val bounds: LatLngBounds = boundsBuilder.build()

        // Bounds that are too small are shown by zooming into their center.
        if (shouldSetToMaxZoom(bounds)) {
            map?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    bounds.center, DEFAULT_CAMERA_ZOOM))
        } else {
            // Update the bounds of the polyline
            map?.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    padding
                )
            )
        }
    }

    /**
     * Registers the origin and destination bitmaps plus a plain and a selected bitmap for each
     * event kind. The selected harsh-event bitmaps include bubble text. The speeding selected
     * bitmap has none, because each speeding feature supplies its own.
     */
    private fun setupImages() {
        map?.run {
            addBitmap(
                ORIGIN_IMAGE,
                MapMarkerUtils.buildPointMarker(
                    context,
                    context.resolveColorAttr(R.attr.lastTripCardPinTint))
            )
            addBitmap(DESTINATION_IMAGE, destinationBitmap)
            addBitmap(ACCEL_IMAGE, MapMarkerUtils.buildTripEventMarker(context, MapMarkerUtils.EventIcon.ACCEL, R.color.event_unselected_icon, true))
            addBitmap(ACCEL_IMAGE + SELECTED, MapMarkerUtils.buildTripEventMarkerWithBubble(context, MapMarkerUtils.EventIcon.ACCEL, R.color.infraction_rapid_accels, true, context.getString(getBubbleText(HarshEventType.ACCELERATION))))
            addBitmap(DECEL_IMAGE, MapMarkerUtils.buildTripEventMarker(context, MapMarkerUtils.EventIcon.BRAKE, R.color.event_unselected_icon, true))
            addBitmap(DECEL_IMAGE + SELECTED, MapMarkerUtils.buildTripEventMarkerWithBubble(context, MapMarkerUtils.EventIcon.BRAKE, R.color.infraction_harsh_brakes, true, context.getString(getBubbleText(HarshEventType.DECELERATION))))
            addBitmap(CORNERING_IMAGE, MapMarkerUtils.buildTripEventMarker(context, MapMarkerUtils.EventIcon.CORNERING, R.color.event_unselected_icon, true))
            addBitmap(CORNERING_IMAGE + SELECTED, MapMarkerUtils.buildTripEventMarkerWithBubble(context, MapMarkerUtils.EventIcon.CORNERING, R.color.infraction_cornering, true, context.getString(getBubbleText(HarshEventType.TURNING))))
            addBitmap(SPEEDING_IMAGE, MapMarkerUtils.buildTripEventMarker(context, MapMarkerUtils.EventIcon.SPEEDING, R.color.event_unselected_icon, true))
            addBitmap(SPEEDING_IMAGE + SELECTED, MapMarkerUtils.buildTripEventMarker(context, MapMarkerUtils.EventIcon.SPEEDING, R.color.infraction_min_over_speed_limit, true))
        }
    }

    /**
     * The duration is the timestamp difference in milliseconds divided by 60000. For example,
     * 90000 ms gives 1.5 minutes before it is passed to roundForSignificance with 1.
     */
    private fun getInfoWindowTextForSpeeding(speedingViolation: SpeedingViolation, unitConversionManager: UnitConversionManager) : String {
        val speedingStartTimeMillis = TimeUtils.convertTimestampToMillis(speedingViolation.startTimestamp)
        val speedingEndTimeMillis = TimeUtils.convertTimestampToMillis(speedingViolation.endTimestamp)
        val speedingDurationInMinute = ContentUtils.roundForSignificance((speedingEndTimeMillis - speedingStartTimeMillis)/60000f, 1).toString()
        // Any unit other than kilometers per hour gets the mph label.
        val speedingPrefix = when (unitConversionManager.speedUnit) {
            SpeedUnit.KILOMETERS_PER_HOUR -> context.getString(R.string.kmph)
            else -> context.getString(R.string.mph)
        }
        // Miles per hour reads averageSpeedDelta.value, while kilometers per hour reads
        // averageSpeedDelta.baseValue.
        val speed = when (unitConversionManager.speedUnit) {
            SpeedUnit.MILES_PER_HOUR -> speedingViolation.averageSpeedDelta.value
            SpeedUnit.KILOMETERS_PER_HOUR -> speedingViolation.averageSpeedDelta.baseValue
        }

        // Joins the rounded speed, unit label, over-limit title, duration and minutes label with
        // single spaces.
        return "${ContentUtils.roundForSignificance(speed, 1)} " +
                speedingPrefix + " " + context.getString(R.string.trip_details_over_posted_limit_title) + " " +
                speedingDurationInMinute + " " + context.getString(R.string.minutes)
    }

    /**
     * Any harsh event type other than the three marker types maps to the unknown-label string.
     */
    private fun getBubbleText(harshEventType: HarshEventType) =
        when(harshEventType) {
            HarshEventType.ACCELERATION -> R.string.trip_details_marker_rapid_accels
            HarshEventType.DECELERATION -> R.string.trip_details_marker_harsh_brakes
            HarshEventType.TURNING -> R.string.trip_details_marker_cornering
            else -> R.string.vehicle_trip_details_full_map_unknown
        }

    /**
     * Harsh events give their type label, or the unknown label when the state or type is null.
     * Idle events give a formatted idle string, and any other object gives the unknown label. This
     * file only passes harsh events here.
     */
    private fun getInfoWindowText(event: Any) = (if (event is HarshEvent) {
        event.harshEventState?.let {
            it.eventType?.let {
                context.getString(getBubbleText(it))
            }
        } ?: context.getString(R.string.vehicle_trip_details_full_map_unknown)
    } else if (event is IdleEvent) {
        val idleDuration = event.idleState?.duration?.baseValue
        val idleTime = event.location?.timestamp
        // When either value is missing, the fallback shows a zero duration and uses a timestamp of
        // 0 if the location timestamp is absent.
        if (idleDuration != null && idleTime != null) {
            context.getString(
                R.string.vehicle_trip_details_full_map_idle,
                io.moj.mobile.module.utility.android.common.TimeUtils.convertDurationToDaysHoursMinutes(context, event.idleState!!.duration.baseValue/1000),
                io.moj.mobile.module.utility.android.common.TimeUtils.formatTime(context, event.location!!.timestamp)
            )
        } else {
            context.getString(
                R.string.vehicle_trip_details_full_map_idle,
                io.moj.mobile.module.utility.android.common.TimeUtils.convertDurationToDaysHoursMinutes(context, 0f),
                io.moj.mobile.module.utility.android.common.TimeUtils.formatTime(context, event.location?.timestamp ?: 0L)
            )
        }
    } else {
        context.getString(R.string.vehicle_trip_details_full_map_unknown)
    }).toString()

    /**
     * Whether the bounds span less than [MIN_BOUNDS_DISTANCE_METERS].
     */
    private fun shouldSetToMaxZoom(
        bounds: LatLngBounds
    ): Boolean {
        // Measures the diagonal between the northeast and southwest corners. For example, a 30 m
        // diagonal returns true and triggers the fixed zoom.
        return LocationUtils.distanceBetween(bounds.northeast, bounds.southwest) < MIN_BOUNDS_DISTANCE_METERS
    }

    /**
     * Implemented by the host screen. It is called on map clicks, and on marker clicks when driver
     * scoring is unsupported.
     */
    interface Listener {
        fun onMapClicked()
    }
}
