/*
 * Embeds a view-only Google map that shows a single marker at a given point. The constructor swaps
 * a new map fragment into the container view and reads theme colours. onCreate then requests the
 * map, and onMapReady styles it, turns off gestures, places the marker and centres the camera.
 * setBitmap may be called before or after the map is ready, because the bitmap is kept and
 * re-applied in onMapReady. The remaining methods pass the host's lifecycle on to the map
 * fragment.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.util.extension.addBitmap
import io.moj.mobile.android.motion.util.extension.setSourceFeature
import io.moj.mobile.module.utility.android.view.ThemeUtils

class MapNotificationMapPresenter(
        val fragmentManager: FragmentManager,
        private val mapContainer: View,
        private val location: LatLng?
) : OnMapReadyCallback {

    /**
     * Null until onMapReady; once set, it makes later ready callbacks return early.
     */
    private var map: GoogleMap? = null
    private var accentColor: Int = 0
    private var whiteColor: Int = 0
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Last bitmap received, kept so that onMapReady can apply a bitmap that arrived before the map
     * existed.
     */
    private var bitmap: Bitmap? = null

    init {

        with(mapContainer) {
            // Instantiate map fragment centered on the location
            mapFragment = SupportMapFragment.newInstance(
                    GoogleMapOptions().apply {
                        // Without a location the map opens at its default camera, and no marker is
                        // added later.
                        if (location != null) camera(CameraPosition.Builder().target(location).build())
                    }
            )
            // Replaces the container's content, found by its view id; commit is asynchronous, so
            // the map fragment attaches afterwards.
            fragmentManager.beginTransaction().replace(id, mapFragment).commit()

            accentColor = ThemeUtils.getTypedValue(context, R.attr.accentThreeColor).data
            whiteColor = ContextCompat.getColor(context, R.color.white_one)

            // The map container is not clickable
            isClickable = false
        }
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
        // The host always passes a non-null Bundle, so the assertion holds for calls from the
        // fragment.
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

    override fun onMapReady(googleMap: GoogleMap) {

        // Only the first map that becomes ready is set up.
        if (map != null) {
            return
        }

        map = googleMap
        map?.setMapStyle(MapStyleOptions.loadRawResourceStyle(mapContainer.context, R.raw.google_map_style))

        map!!.uiSettings.run {
            // With every gesture off the map cannot be moved, which matches the non-clickable
            // container.
            setAllGesturesEnabled(false)
            isZoomGesturesEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }

        // Applies any bitmap that arrived before the map was ready.
        setBitmap(bitmap)

        if (location != null) {
            // The marker feature refers to its icon only through POINT_IMAGE_ID, the same id
            // setBitmap registers the image under, so either can come first.
            map!!.setSourceFeature(
                    ASSET_MARKER_SOURCE, MojioFeature(POINT_ID, location, POINT_IMAGE_ID)
            )
        }

        // Jumps straight to zoom 13 instead of animating, so the map opens already centred on the
        // point.
        map!!.run {
            // Map Location
            if (location != null) moveCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM))
        }
    }

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        // Before onMapReady the map is null, so only the field is updated.
        map?.addBitmap(POINT_IMAGE_ID, bitmap)
    }

    companion object {

        private const val ASSET_MARKER_SOURCE = "ASSET_MARKER_SOURCE"
        private const val POINT_ID = "POINT_ID"
        private const val POINT_IMAGE_ID = "POINT_IMAGE_ID"
        private const val ZOOM = 13f
    }
}
