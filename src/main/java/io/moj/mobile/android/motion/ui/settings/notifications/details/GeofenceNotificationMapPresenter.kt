/*
 * Shows a non-interactive map preview of a geofence and the asset's position inside a container
 * view. The constructor swaps a SupportMapFragment into the container. The host must call onCreate
 * so getMapAsync later reaches onMapReady, and must forward its lifecycle callbacks, which go
 * straight to the map fragment. onMapReady draws either a circle (center plus radius) or a polygon
 * decoded from an encoded polyline, and hides the container when neither can be drawn. It then
 * places the asset marker using the stored bitmap and fits the camera around the shape. setBitmap
 * works before or after the map is ready, because the bitmap is kept and applied in onMapReady.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.IntegerRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.maps.android.PolyUtil
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.extension.addBitmap
import io.moj.mobile.android.motion.util.extension.setSourceFeature
import io.moj.mobile.module.utility.android.view.ThemeUtils
import kotlin.math.min
import kotlin.math.roundToInt

class GeofenceNotificationMapPresenter(
        val fragmentManager: FragmentManager,
        private val mapContainer: View,
        private val assetLocation: LatLng?,
        private val geofenceCenter: LatLng?,
        private val geofenceRadius: Double?,
        private val geofencePolyline: String?,
        @IntegerRes private val strokeWidthId: Int,
        @ColorInt private val strokeColor: Int
) : OnMapReadyCallback {

    /**
     * The initial camera targets the asset location; onMapReady later replaces this view with one
     * fitted to the geofence bounds.
     */
    private val mapFragment = SupportMapFragment.newInstance(
            GoogleMapOptions().camera(CameraPosition.Builder().target(assetLocation).build()))
    /**
     * Assigned once in onMapReady and null until then, so setBitmap before that point only stores
     * the bitmap.
     */
    private var map: GoogleMap? = null
    /**
     * Kept so that onMapReady can register the image even when setBitmap ran before the map
     * existed.
     */
    private var bitmap: Bitmap? = null
    @ColorInt private var accentColor = 0
    @ColorInt private var whiteColor = 0

    init {
        mapContainer.visibility = View.VISIBLE
        // The fragment is placed by the container's id, so the container view needs an id for the
        // transaction to find it.
        fragmentManager.beginTransaction()
                .replace(mapContainer.id, mapFragment)
                .commit()

        accentColor = ThemeUtils.getTypedValue(mapContainer.context, R.attr.accentThreeColor).data
        whiteColor = ContextCompat.getColor(mapContainer.context, R.color.white_one)

        mapContainer.isClickable = false
    }

    fun onCreate() {
        mapFragment.getMapAsync(this)
    }

    fun onResume() {
        mapFragment.onResume()
    }

    fun onPause() {
        mapFragment.onPause()
    }

    fun onStart() {
        mapFragment.onStart()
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
        try {
            mapFragment.onDestroyView()
        } catch (e: NullPointerException) {
            // google maps null pointer on destroy view
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Later onMapReady calls are ignored, so shapes and the marker are never added twice.
        if (map != null) {
            return
        }
        map = googleMap
        map?.setMapStyle(MapStyleOptions.loadRawResourceStyle(mapContainer.context, R.raw.google_map_style))
        map?.run {
            // This return leaves onMapReady itself, because run is inline. map is already set, so
            // later callbacks are also ignored.
            if (mapFragment.context == null) {
                // fragment map is not attached to a context
                return
            }
            uiSettings.apply {
                // Turns off every gesture; the three flags below only restate that.
                setAllGesturesEnabled(false)
                isZoomGesturesEnabled = false
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
            }

            // An alpha of 12 out of 255 leaves the accent colour nearly transparent inside the
            // shape.
            val geofenceFillColor = ColorUtils.setAlphaComponent(ThemeUtils.getTypedValue(mapContainer.context, R.attr.accentOneColor).data, 12)
            // The polyline takes precedence: a circle is drawn only when there is no polyline and
            // both center and radius exist. When neither case applies, the container is hidden and
            // the bounds are null.
            val boundsBuilder = if (geofencePolyline == null && geofenceCenter != null && geofenceRadius != null) {
                // draw circle
                addCircle(CircleOptions()
                        .radius(geofenceRadius)
                        .center(geofenceCenter)
                        .strokeColor(strokeColor)
                        .strokeWidth(mapContainer.context.resources.getInteger(strokeWidthId).toFloat())
                        .fillColor(geofenceFillColor))

                // build bounds
                buildBoundsFromGeofence(geofenceCenter, geofenceRadius).including(assetLocation)

            } else if (geofencePolyline != null) {
                // draw polygon.
                val p: List<LatLng> = PolyUtil.decode(geofencePolyline).map {
                    LatLng(it.latitude, it.longitude)
                }
                // A decoded path needs at least two points to form a polygon and bounds; otherwise
                // the preview is hidden.
                if (p.size > 1) {
                    val pOptions = PolygonOptions().addAll(p)
                            .strokeColor(strokeColor)
                            .strokeWidth(mapContainer.context.resources.getInteger(strokeWidthId).toFloat())
                            .fillColor(geofenceFillColor)

                    addPolygon(pOptions)
                    LatLngBounds.Builder().apply {
                        p.forEach { latLng ->
                            include(latLng)
                        }
                    }.build()
                } else {
                    mapContainer.visibility = View.GONE
                    null
                }

            } else {
                mapContainer.visibility = View.GONE
                null
            }

            // A hidden preview skips the marker and the camera move. Both branches above that
            // return null also hide the container.
            if (mapContainer.visibility == View.GONE) {
                return
            }

            // add asset location to map
            setBitmap(bitmap)
            // The marker is added only when the asset location is known. It uses POINT_IMAGE_ID,
            // the image that setBitmap registered.
            assetLocation?.run {
                setSourceFeature(ASSET_MARKER_SOURCE, MojioFeature(POINT_ID, assetLocation, POINT_IMAGE_ID))
            }

            // position camera correctly
            boundsBuilder?.let { builder ->
                val width = mapContainer.context.resources.displayMetrics.widthPixels
                val height = mapContainer.context.resources.displayMetrics.heightPixels
                val minDimension = min(width, height)
                // The padding is 40% of the smaller screen dimension, for example 0.4 × 1080 = 432
                // px on a 1080×1920 screen. Screen size is used here, not the container's size.
                moveCamera(CameraUpdateFactory.newLatLngBounds(builder, width, height, (minDimension * 0.4).roundToInt()))
            }
        }
    }

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        map?.run {
            addBitmap(POINT_IMAGE_ID, bitmap)
        }
    }

    private fun buildBoundsFromGeofence(center: LatLng, radiusInMeters: Double): LatLngBounds {
        // calculate the offset from center to the corner of the square around the radius
        val distance = radiusInMeters * Math.sqrt(2.0)

        // Calculate southwest and northeast bounds of the square
        val sw = MapUtils.computeOffset(center, distance, 225.0)
        val ne = MapUtils.computeOffset(center, distance, 45.0)

        // build bounds
        return LatLngBounds.Builder()
                .include(LatLng(sw.latitude, sw.longitude))
                .include(LatLng(ne.latitude, ne.longitude))
                .build()
    }

    companion object {
        private const val POINT_ID = "POINT_ID"
        private const val POINT_IMAGE_ID = "POINT_IMAGE_ID"
        private const val ASSET_MARKER_SOURCE = "ASSET_MARKER_SOURCE"
    }
}
