/*
 * Shows the last trip on a home-screen card: departure and arrival text, then either a
 * driver-score gauge or a map of the route. The presenter keeps the last card it was given so that
 * onStart can draw it again. onCreate must run before the map is used, because it passes the saved
 * state to the MapView and registers the origin bitmap and side padding on the map. When scoring
 * is supported and the card has a score, the map is hidden and the gauge is shown. Otherwise the
 * decoded polyline is drawn with origin and destination markers and the camera is fitted to it, or
 * the listener is asked for the polyline if the card has none.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.PolyUtil
import com.hookedonplay.decoviewlib.DecoView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.supportDriverScoring
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasLastTripContent
import io.moj.mobile.android.motion.ui.shared.AnchorPos
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.ui.widget.GaugeView
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.extension.addBitmap
import io.moj.mobile.android.motion.util.extension.setSourceFeatures
import io.moj.mobile.android.motion.util.extension.setSourcePolyline
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.view.ViewUtils

class LastTripCardPresenterImpl(private val root: View, private val listener: ContextualCardPresenter.ContextualCardListener) : LastTripCardPresenter {

    /**
     * Null until the first displayLastTripContent call; onStart draws the card again from this
     * field.
     */
    private var card: HasLastTripContent? = null

    private val contentLastTrip = root.findViewById<View>(R.id.last_trip)

    /**
     * These views sit inside the last_trip view and are looked up on first display, not at
     * construction.
     */
    private val lastTripDeparturePlace: TextView by lazy {
        contentLastTrip.findViewById<TextView>(R.id.from_place)
    }

    private val lastTripDepartureTime: TextView by lazy {
        contentLastTrip.findViewById<TextView>(R.id.from_time)
    }

    private val lastTripArrivalPlace: TextView by lazy {
        contentLastTrip.findViewById<TextView>(R.id.to_place)
    }

    private val lastTripArrivalTime: TextView by lazy {
        contentLastTrip.findViewById<TextView>(R.id.to_time)
    }

    private var cardWrapper: CardView = root.findViewById(R.id.cardWrapper)
    private var mapView: MapView = root.findViewById(R.id.map)
    private var mapMaskView: ImageView = root.findViewById(R.id.mapMask)
    private var scoreViewLayout: RelativeLayout = root.findViewById(R.id.scoreViewLayout)

    private var thisTripScoreDecoView: DecoView = root.findViewById(R.id.thisTripScoreView)
    private var thisTripScoreView: TextView = root.findViewById(R.id.thisTripScore)
    private var thisTripScoreTextView: TextView = root.findViewById(R.id.thisTripScoreText)

    private var avgScoreView: TextView = root.findViewById(R.id.avgScore)
    private var avgScoreTextView: TextView = root.findViewById(R.id.avgScoreText)

    private var rootView: View = root
    /**
     * MAP_PADDING dp converted to pixels; onCreate applies it to the map's left and right edges
     * only.
     */
    private val mapPadding: Int = ViewUtils.dpToPx(root.context.resources, MAP_PADDING).toInt()

    override fun displayLastTripContent(card: HasLastTripContent) {
        this.card = card

        lastTripDeparturePlace.text = card.departurePlace
        lastTripDepartureTime.text = card.departureTime
        lastTripArrivalPlace.text = card.arrivalPlace
        lastTripArrivalTime.text = card.arrivalTime

        // The score layout needs both the scoring feature for this context and a non-null
        // driverScore; failing either one falls through to the map branch.
        if (supportDriverScoring(rootView.context) && card.driverScore != null) {
            mapMaskView.visibility = View.GONE
            mapView.visibility = View.GONE
            card.driverScore?.let {
                scoreViewLayout.visibility = View.VISIBLE
                thisTripScoreDecoView.visibility = View.VISIBLE
                // Scores are scaled by 100 and truncated by toInt, so 0.876 becomes 87.6 and then
                // 87. The average is passed to the gauge as null when the card has none.
                GaugeView.setupGaugeView(root, R.id.thisTripScoreView, (it * 100).toInt(), card.averageDriverScore?.let { (it * 100).toInt() })
                if (card.driverScore != null) {
                    thisTripScoreView.visibility = View.VISIBLE
                    thisTripScoreTextView.visibility = View.VISIBLE
                    thisTripScoreView.text = (card.driverScore?.times(100))?.toInt().toString()
                } else {
                    thisTripScoreView.visibility = View.INVISIBLE
                    thisTripScoreTextView.visibility = View.INVISIBLE
                }
                // A missing average uses INVISIBLE rather than GONE, so its views keep their space
                // in the layout.
                if (card.averageDriverScore != null) {
                    avgScoreView.visibility = View.VISIBLE
                    avgScoreTextView.visibility = View.VISIBLE
                    avgScoreView.text = (card.averageDriverScore?.times(100))?.toInt().toString()
                } else {
                    avgScoreView.visibility = View.INVISIBLE
                    avgScoreTextView.visibility = View.INVISIBLE
                }
            } ?: run {
                cardWrapper.visibility = View.GONE
            }
        } else {
            mapMaskView.visibility = View.VISIBLE
            mapView.visibility = View.VISIBLE
            scoreViewLayout.visibility = View.GONE
            // With a polyline, drawing waits for the map to be ready. Without one, the listener is
            // asked for the polyline of this vehicle and trip, and nothing is drawn here.
            card.tripPolyline?.let {
                mapView?.getMapAsync { map ->
                    onDrawOnMap(map, card)
                }
            } ?: listener.onLastTripPolylineRequired(card.vehicleId, card.lastTripId)
        }
    }

    override fun onCreate(state: Bundle?) {
        mapView?.onCreate(state)

        // The origin bitmap is stored under ORIGIN_IMAGE, and the origin feature in onDrawOnMap
        // refers to it by that name.
        mapView?.getMapAsync { map ->
            map.setPadding(mapPadding, 0, mapPadding, 0)
            map.addBitmap(ORIGIN_IMAGE, MapMarkerUtils.buildBrandedPointMarker(root.context))
        }

        mapView?.isClickable = false
    }

    /**
     * Does nothing if no card has been displayed yet.
     */
    override fun onStart() {
        card?.let { displayLastTripContent(it) }
    }

    private fun onDrawOnMap(map: GoogleMap, lastTripCard: HasLastTripContent)
    {
        mapView?.visibility = View.VISIBLE

        val styleOptions = MapStyleOptions.loadRawResourceStyle(root.context, R.raw.google_map_style)
        map.setMapStyle(styleOptions)

        // The style is applied first. A null polyline, or one that decodes to no points, returns
        // here with no route, markers or camera move.
        val latLngList = lastTripCard.tripPolyline?.let { PolyUtil.decode(it) }?.takeIf { it.isNotEmpty() } ?: return

        map.setSourcePolyline(TRIP_POLYLINE_SOURCE, lastTripCard.tripPolyline, root.context)

        // prepareVehicleIcon returns null only for a null context; in that case the branded point
        // marker is used instead.
        val vehicleBitmap = prepareVehicleIcon(root.context) ?: MapMarkerUtils.buildBrandedPointMarker(root.context)
        map.addBitmap(DESTINATION_IMAGE, vehicleBitmap)

        // The origin goes at the first decoded point, anchored at its centre, and the destination
        // goes at the last point. A one-point route puts both markers in the same place.
        val features = listOf(
                MojioFeature(ORIGIN_IMAGE, latLngList.first(), ORIGIN_IMAGE, AnchorPos.CENTER),
                MojioFeature(DESTINATION_IMAGE, latLngList.last(), DESTINATION_IMAGE)
        )
        map.setSourceFeatures(START_END_SOURCE, features)
        updateCamera(map, latLngList)
    }

    private fun prepareVehicleIcon(context: Context?): Bitmap? {
        // The passed context is only checked for null; the marker is built and tinted with the
        // MapView's own context.
        return context?.let {
            MapMarkerUtils.buildLocationMarker(
                mapView.context,
                mapView.context.resolveColorAttr(R.attr.lastTripCardPinTint)
            )
        }
    }

    private fun updateCamera(map: GoogleMap, latLngList: List<LatLng>) {
        // The bounds grow to include every route point.
        val bounds = LatLngBounds.Builder().let {
            latLngList.forEach { latLng ->
                it.include(latLng)
            }
            it.build()
        }

        // If the bounds diagonal is under MIN_BOUNDS_DISTANCE_METERS, for example a 30 m trip, the
        // camera centres at zoom 16. Otherwise it fits the bounds with no extra padding.
        when (shouldSetToMaxZoom(bounds)) {
            true -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.center, DEFAULT_CAMERA_ZOOM))
            false -> map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0))
        }

        // Zoom out a single step at the first route point outside the visible region
        for (latLng in latLngList) {
            try {
                // An IllegalArgumentException from the projection or camera calls is printed, and
                // the loop moves on to the next point.
                if (map.projection.visibleRegion.latLngBounds.contains(latLng)) {
                    continue
                }
                map.moveCamera(CameraUpdateFactory.zoomOut())
                break
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The distance from the northeast corner to the southwest corner, which is the bounds
     * diagonal.
     */
    private fun shouldSetToMaxZoom(bounds: LatLngBounds) =
            LocationUtils.distanceBetween(bounds.northeast, bounds.southwest) < MIN_BOUNDS_DISTANCE_METERS

    /**
     * ORIGIN_IMAGE and DESTINATION_IMAGE are used both as the bitmap names registered with
     * addBitmap and in the features that display those bitmaps.
     */
    companion object {
        private const val DEFAULT_CAMERA_ZOOM = 16f
        private const val MAP_PADDING = 27f
        const val ORIGIN_IMAGE = "Origin"
        const val DESTINATION_IMAGE = "Destination"
        private const val MIN_BOUNDS_DISTANCE_METERS = 50
        const val TRIP_POLYLINE_SOURCE = "TRIP_POLYLINE_SOURCE"
        const val START_END_SOURCE = "START_END_SOURCE"
    }
}
