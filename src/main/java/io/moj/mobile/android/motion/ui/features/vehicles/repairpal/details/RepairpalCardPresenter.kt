/*
 * Binds one card to an inflated card layout. A photo card has its Base64 image decoded into the
 * image view. A location card has its map view created, and once the map arrives it is locked into
 * a static preview with a marker and the camera centred on the service location. Both views and
 * the marker bitmap are resolved once, when the presenter is constructed from the root view.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.repairpal.toLatLng
import io.moj.mobile.android.motion.ui.shared.AnchorPos
import io.moj.mobile.android.motion.ui.shared.toMojioFeature
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.extension.setFeature
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.image.decodeBase64Image

class RepairpalCardPresenter(private val root: View) {

    companion object {
        /**
         * Zoom level used when centring the camera on the service location.
         */
        private const val MAP_CAMERA_ZOOM_DEFAULT = 12f

    }

    private val context: Context = root.context
    private val mapView = root.findViewById<MapView>(R.id.map_container_repairpal_location)
    private val pagerImage: ImageView = root.findViewById(R.id.garage_image_view)

    private var card: RepairpalCard? = null

    /**
     * Built once per presenter, and scale 0.6 shrinks the thumb-size bubble; it is dereferenced
     * with !! when the marker is placed, so a null bitmap throws only when a location card with
     * coordinates is drawn.
     */
    private val mechanicPointMarker: Bitmap? = MapMarkerUtils.buildBubbleMarker(
            context = context,
            vectorDrawable = context.getDrawable(R.drawable.ic_mechanic),
            circleBackgroundColor = context.resolveColorAttr(R.attr.statusTwoColor),
            iconSize = MapMarkerUtils.IconSize.THUMB,
            scale = 0.6f,
            )

    fun displayCard(card: RepairpalCard) {
        this.card = card
        when (card) {
            is Photo -> {
                pagerImage.setImageBitmap(decodeBase64Image(card.base64Image))
            }
            is Location -> {
                // The map view is created with no saved state on each bind; the map itself is
                // delivered later to the async callback.
                mapView.onCreate(null)
                mapView.getMapAsync { googleMap ->
                    MapsInitializer.initialize(root.context.applicationContext)
                    mapView.isClickable = false
                    if(googleMap != null) {
                        mapView.visibility = View.VISIBLE
                        mapView.isClickable = false
                        // Clearing first keeps repeated binds from stacking markers.
                        googleMap.clear()
                        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                        val uiSettings = googleMap.uiSettings
                        if(uiSettings != null){
                            // All gestures and controls are disabled, so the map acts as a
                            // non-interactive preview.
                            uiSettings.setAllGesturesEnabled(false)
                            uiSettings.isZoomControlsEnabled = false
                            uiSettings.isMapToolbarEnabled = false
                        }

                        val location = card.serviceDescription.location
                        // With no location, the map stays visible but gets no marker and keeps its
                        // default camera.
                        location?.let { loc ->
                            googleMap.setFeature(
                                    feature = toLatLng(loc).toMojioFeature(anchor = AnchorPos.BOTTOM),
                                    bitmap = mechanicPointMarker!!
                            )
                            googleMap.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                            toLatLng(loc),
                                            MAP_CAMERA_ZOOM_DEFAULT))
                        }
                    }
                }
            }
        }
    }
}
