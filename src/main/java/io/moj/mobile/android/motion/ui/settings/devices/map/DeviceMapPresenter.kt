/*
 * Wraps a MapView to show a single device as a styled bubble marker with the camera centred on it.
 * Construction starts the MapView and requests the GoogleMap asynchronously. The device location
 * may arrive before or after the map is ready, so both onMapReady and displayDeviceMarker draw
 * only when the other half is already set. The owner must forward each lifecycle event, and each
 * of those forwarding methods passes straight through to the matching MapView method.
 */
package io.moj.mobile.android.motion.ui.settings.devices.map

import android.content.Context
import android.os.Bundle
import androidx.annotation.DrawableRes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.image.toBitmapDescriptor

class DeviceMapPresenter (
    private val mapView: MapView,
    savedInstanceState: Bundle?
) : OnMapReadyCallback  {

    /**
     * Set only in onMapReady. deviceLocation is set only from a device that has a location, so
     * both stay uninitialized until their source arrives.
     */
    private lateinit var map: GoogleMap
    private lateinit var deviceLocation: LatLng

    private val context: Context
        get() = mapView.context

    init {
        // MapView needs onCreate before any other call. getMapAsync reports back through
        // onMapReady at some later point.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.google_map_style))
        // The device may have been loaded before the map was ready
        if (::deviceLocation.isInitialized) {
            drawDeviceMarker()
            zoomToDevice()
        }
    }

    fun displayDeviceMarker(device: Device){
        device.location?.let {
            // Both coordinates must be present, otherwise this throws a NullPointerException. A
            // device without a location is ignored, so an earlier marker stays.
            deviceLocation = LatLng(it.lat!!, it.lng!!)
            if (::map.isInitialized) {
                // Clearing first means repeated loads leave exactly one marker instead of stacking
                // them.
                map.clear()
                drawDeviceMarker()
                zoomToDevice()
            }
        }
    }

    private fun drawDeviceMarker() {
        // The device icon is tinted with the primary background colour here. It is then placed
        // inside a bubble filled with the accent colour.
        val markerImage = MapMarkerUtils.getBitmapFromDrawableRes(
            context,
            getMarkerIconDrawableRes(),
            context.resolveColorAttr(R.attr.primaryBackgroundColor)
        )

        val markerBackgroundColor = context.resolveColorAttr(R.attr.accentTwoColor)
        val bitmap = MapMarkerUtils.buildBubbleMarker(
            context,
            markerImage,
            markerBackgroundColor,
            MapMarkerUtils.IconSize.SMALL,
            isHighlighted = false,
            fillRatio = ICON_FILL_RATIO,
            isTemperature = false
        )

        map.addMarker(
            MarkerOptions()
            .position(deviceLocation)
            .icon(bitmap?.toBitmapDescriptor())
        )
    }

    private fun zoomToDevice() {
        val position = CameraPosition
            .Builder()
            .target(deviceLocation)
            .zoom(MAP_DEVICE_ZOOM)
            .build()

        // moveCamera jumps straight to the position without animating.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(position))
    }

    fun onStart() {
        mapView.onStart()
    }

    fun onResume() {
        mapView.onResume()
    }

    fun onPause() {
        mapView.onPause()
    }

    fun onStop() {
        mapView.onStop()
    }

    fun onLowMemory() {
        mapView.onLowMemory()
    }

    fun onDestroy() {
        mapView.onDestroy()
    }

    fun onSaveInstanceState(outState: Bundle) {
        mapView.onSaveInstanceState(outState)
    }

    @DrawableRes
    private fun getMarkerIconDrawableRes(): Int {
        return R.drawable.ic_drive_device
    }

    companion object {

        private const val ICON_FILL_RATIO = 0.36f
        /**
         * This is a Maps zoom level; fractional values are allowed, and 16.5 sits between levels
         * 16 and 17.
         */
        private const val MAP_DEVICE_ZOOM = 16.5f
    }
}
