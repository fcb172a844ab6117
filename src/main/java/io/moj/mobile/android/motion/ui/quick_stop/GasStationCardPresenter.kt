/*
 * Binds one GasStationCard to an inflated card view: a Photo card's base64 image is decoded into
 * the ImageView, and a Location card is drawn as a static map with a single marker. The marker
 * bitmap is built once in init from a themed color, and every map drawn by this presenter reuses
 * it. displayCard stores the card in a field first, and the asynchronous map callback reads that
 * field again, so the map shows whichever card was set most recently by the time the map is ready.
 */
package io.moj.mobile.android.motion.ui.quick_stop

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.view.isVisible
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.AnchorPos
import io.moj.mobile.android.motion.ui.shared.toMojioFeature
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.extension.setFeature
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.image.decodeBase64Image

class GasStationCardPresenter(private val root: View) {

    private val context: Context = root.context

    private val mapView = root.findViewById<MapView>(R.id.map_container_repairpal_location)
    private val pagerImage: ImageView = root.findViewById(R.id.garage_image_view)
    /**
     * Latest card passed to displayCard; the map callback reads it again when it runs.
     */
    private var card: GasStationCard? = null

    /**
     * Filled once in init and reused for every map this presenter draws.
     */
    private val mechanicPointMarker: Bitmap?

    init {
        // The fill color comes from a theme attribute, so the marker follows the active theme.
        @ColorInt val markerFillColor = context.resolveColorAttr(R.attr.statusTwoColor)
        mechanicPointMarker =
            MapMarkerUtils.buildGasStationMarker(context, context.getDrawable(R.drawable.ic_overview_fuel_white), markerFillColor)
    }

    fun displayCard(_card: GasStationCard) {
        card = _card
        // Only Photo and Location are matched; any other card leaves the view unchanged.
        when (card) {
            is Photo -> pagerImage.setImageBitmap((card as Photo).base64Image.decodeBase64Image())
            is Location -> mapView.apply {
                // MapView needs onCreate before getMapAsync; passing null restores no saved map
                // state.
                onCreate(null)
                getMapAsync { map ->
                    val current = card as? Location ?: return@getMapAsync
                    MapsInitializer.initialize(root.context.applicationContext)
                    mapView.isClickable = false
                    map?.run {
                        mapView.isVisible = true
                        mapView.isClickable = false
                        // Clearing removes any marker from an earlier draw, so only the current
                        // station's marker is shown.
                        clear()
                        mapType = GoogleMap.MAP_TYPE_NORMAL
                        // Gestures, zoom buttons and the map toolbar are turned off, so the map
                        // acts as a fixed preview.
                        uiSettings?.run {
                            isAllGesturesEnabled = false
                            isZoomControlsEnabled = false
                            isMapToolbarEnabled = false
                        }
                        val location = current.latLng
                        val maker = location.toMojioFeature(AnchorPos.BOTTOM)
                        map.setFeature(maker, mechanicPointMarker!!)
                        // The camera jumps without animation to the station at zoom 12
                        // (MAP_CAMERA_ZOOM_DEFAULT).
                        moveCamera(CameraUpdateFactory.newLatLngZoom(location, MAP_CAMERA_ZOOM_DEFAULT))
                    }
                }
            }
        }
    }

    companion object {
        private const val MAP_CAMERA_ZOOM_DEFAULT = 12F
    }
}
