package io.moj.mobile.android.motion.ui.settings.geofence

import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.PolygonOptions
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.MojioLatLng
import io.moj.mobile.android.motion.util.GeofenceUtils
import io.moj.mobile.android.motion.util.isPolygonal
import io.moj.mobile.android.motion.util.isRound
import io.moj.mobile.module.utility.android.view.ThemeUtils
import kotlin.math.cos
import kotlin.math.sin

/**
 * The map of the geofence being edited: it draws the geofence (a circle or a six-point polygon)
 * and, while editing is allowed, moves it with the map: the geofence stays under the middle of the
 * map (marked by the overflow view), so panning the map places it. Each move is reported to the
 * [GeofenceChangedListener], which also looks the new place's address up. The host forwards its
 * lifecycle.
 */
class GeofenceEditMapPresenter(
    fragmentManager: FragmentManager,
    private val containerMap: View,
    private val containerOverflow: View,
    private val config: GeofenceEditMapConfiguration,
    private val geofenceChangedListener: GeofenceChangedListener,
    private val mapInteractionListener: GeofenceMapInteractionListener
) : OnMapReadyCallback {

    interface GeofenceChangedListener {
        fun onGeofenceChanged()
        fun reverseGeocodeGeofence(geofence: Geofence)
    }

    /** Told when the user starts moving the map, so the screen can put away what covers it. */
    interface GeofenceMapInteractionListener {
        fun onMapInteractionStarted()
    }

    enum class GeofenceMode {
        ROUND,
        SIX_POINT
    }

    private val mapFragment = SupportMapFragment.newInstance()
    private var map: GoogleMap? = null
    private var geofence: Geofence? = null
    private var gesturesAllowed = false
    private val paddings = IntArray(4)

    private val strokeColor: Int = ThemeUtils.getTypedValue(containerMap.context, R.attr.accentThreeColor)?.data
        ?: ContextCompat.getColor(containerMap.context, R.color.red)
    private val strokeWidth: Float = containerMap.resources.getInteger(R.integer.geofence_border_width).toFloat()

    init {
        fragmentManager.beginTransaction()
            .replace(containerMap.id, mapFragment)
            .commit()
        containerOverflow.visibility = View.GONE
        mapFragment.getMapAsync(this)
    }

    fun onResume() = mapFragment.onResume()
    fun onPause() = mapFragment.onPause()
    fun onStart() = mapFragment.onStart()
    fun onStop() = mapFragment.onStop()
    fun onLowMemory() = mapFragment.onLowMemory()

    fun onDestroyView() {
        try {
            mapFragment.onDestroyView()
        } catch (e: NullPointerException) {
            // The map may already be gone with its view.
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(containerMap.context, R.raw.google_map_style))
        googleMap.uiSettings.isRotateGesturesEnabled = false
        googleMap.uiSettings.setAllGesturesEnabled(gesturesAllowed)
        googleMap.setPadding(paddings[0], paddings[3], paddings[2], paddings[1])
        googleMap.setOnCameraMoveStartedListener { reason ->
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                mapInteractionListener.onMapInteractionStarted()
            }
        }
        googleMap.setOnCameraIdleListener { onCameraIdle() }
        draw()
        moveCamera(false)
    }

    /** The middle of the map, where an edited geofence sits; the geofence's centre before the map is up. */
    fun getCenter(): LatLng? = map?.cameraPosition?.target ?: GeofenceUtils.getCenter(geofence)

    /**
     * Shows [geofence] (the same object the caller edits). [moveCamera] frames it on the map,
     * [animate] animates that move.
     */
    @JvmOverloads
    fun setGeofence(geofence: Geofence, moveCamera: Boolean = true, animate: Boolean = false) {
        this.geofence = geofence
        draw()
        if (moveCamera) moveCamera(animate && config.animateCamera)
    }

    /** Makes the geofence a circle or a hexagon around its centre, keeping its size. */
    fun setMode(mode: GeofenceMode) {
        val geofence = geofence ?: return
        val center = GeofenceUtils.getCenter(geofence) ?: getCenter() ?: return
        val radius = getRadius(geofence, center)
        val region = geofence.region ?: Geofence.Region().also { geofence.region = it }
        when (mode) {
            GeofenceMode.ROUND -> {
                region.lat = center.latitude
                region.lng = center.longitude
                region.radius = radius
                region.polygon = null
            }
            GeofenceMode.SIX_POINT -> {
                region.radius = null
                region.polygon = hexagon(center, radius)
                region.lat = center.latitude
                region.lng = center.longitude
            }
        }
        draw()
        geofenceChangedListener.onGeofenceChanged()
    }

    fun clearMap() {
        map?.clear()
    }

    /** While allowed, the user moves the geofence by moving the map. */
    fun allowMapGestures(allowed: Boolean) {
        gesturesAllowed = allowed
        containerOverflow.visibility = if (allowed) View.VISIBLE else View.GONE
        map?.uiSettings?.setAllGesturesEnabled(allowed)
        map?.uiSettings?.isRotateGesturesEnabled = false
    }

    /** Paddings in pixels, so the geofence is framed between the views that cover the map. */
    fun setMapPaddings(left: Int, bottom: Int, right: Int, top: Int) {
        paddings[0] = left
        paddings[1] = bottom
        paddings[2] = right
        paddings[3] = top
        map?.setPadding(left, top, right, bottom)
    }

    private fun onCameraIdle() {
        val geofence = geofence ?: return
        if (!gesturesAllowed) return
        val target = map?.cameraPosition?.target ?: return
        val center = GeofenceUtils.getCenter(geofence)
        if (center == null) {
            // A geofence without an area yet becomes a circle where the map is.
            val region = geofence.region ?: Geofence.Region().also { geofence.region = it }
            region.lat = target.latitude
            region.lng = target.longitude
            region.radius = config.defaultRadiusMeters
        } else {
            if (center.latitude == target.latitude && center.longitude == target.longitude) return
            moveTo(geofence, center, target)
        }
        draw()
        geofenceChangedListener.onGeofenceChanged()
        geofenceChangedListener.reverseGeocodeGeofence(geofence)
    }

    private fun moveTo(geofence: Geofence, from: LatLng, to: LatLng) {
        val region = geofence.region ?: return
        val dLat = to.latitude - from.latitude
        val dLng = to.longitude - from.longitude
        region.lat = to.latitude
        region.lng = to.longitude
        region.polygon = region.polygon?.map { MojioLatLng(it.lat + dLat, it.lng + dLng) }
    }

    private fun draw() {
        val map = map ?: return
        val geofence = geofence ?: return
        map.clear()
        val fill = ColorUtils.setAlphaComponent(strokeColor, FILL_ALPHA)
        if (isRound(geofence)) {
            val region = geofence.region!!
            map.addCircle(
                CircleOptions()
                    .center(LatLng(region.lat, region.lng))
                    .radius(region.radius!!.toDouble())
                    .strokeColor(strokeColor)
                    .strokeWidth(strokeWidth)
                    .fillColor(fill)
            )
        } else if (isPolygonal(geofence)) {
            map.addPolygon(
                PolygonOptions()
                    .addAll(GeofenceUtils.getPolygonCoordinates(geofence)!!)
                    .strokeColor(strokeColor)
                    .strokeWidth(strokeWidth)
                    .fillColor(fill)
            )
        }
    }

    private fun moveCamera(animate: Boolean) {
        val map = map ?: return
        val geofence = geofence ?: return
        val center = GeofenceUtils.getCenter(geofence) ?: return
        val radius = getRadius(geofence, center).toDouble()
        val dLat = Math.toDegrees(radius / EARTH_RADIUS_METERS)
        val dLng = dLat / cos(Math.toRadians(center.latitude)).coerceAtLeast(0.01)
        val bounds = LatLngBounds(
            LatLng(center.latitude - dLat, center.longitude - dLng),
            LatLng(center.latitude + dLat, center.longitude + dLng)
        )
        val update = CameraUpdateFactory.newLatLngBounds(bounds, CAMERA_PADDING_PX)
        if (animate) map.animateCamera(update) else map.moveCamera(update)
    }

    /** A circle's radius, or how far a polygon's farthest corner is from its centre. */
    private fun getRadius(geofence: Geofence, center: LatLng): Float {
        geofence.region?.radius?.takeIf { it > 0f }?.let { return it }
        val corners = GeofenceUtils.getPolygonCoordinates(geofence) ?: return config.defaultRadiusMeters
        val results = FloatArray(1)
        return corners.map {
            android.location.Location.distanceBetween(center.latitude, center.longitude, it.latitude, it.longitude, results)
            results[0]
        }.maxOrNull()?.takeIf { it > 0f } ?: config.defaultRadiusMeters
    }

    private fun hexagon(center: LatLng, radiusMeters: Float): List<MojioLatLng> {
        val dLat = Math.toDegrees(radiusMeters / EARTH_RADIUS_METERS)
        val dLng = dLat / cos(Math.toRadians(center.latitude)).coerceAtLeast(0.01)
        return (0 until 6).map { i ->
            val angle = Math.toRadians(60.0 * i)
            MojioLatLng(center.latitude + dLat * sin(angle), center.longitude + dLng * cos(angle))
        }
    }

    companion object {
        private const val EARTH_RADIUS_METERS = 6_371_009.0
        private const val CAMERA_PADDING_PX = 48
        private const val FILL_ALPHA = 0x40
    }
}
