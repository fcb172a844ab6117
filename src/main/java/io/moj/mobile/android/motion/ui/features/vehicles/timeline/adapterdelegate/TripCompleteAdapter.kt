/*
 * Renders completed-trip cards in a vehicle timeline list. The delegate inflates one layout per
 * card and posts each bind 100 ms later to its view holder. The holder shows a driver score gauge,
 * a pending-score spinner or a static map of the trip route. It forwards taps on the card, the
 * event count, the business mark and the was-driver switch to the pager listeners, and it is the
 * callback for business tag requests. Trip ids with a tag request in flight, expanded event lists
 * and items awaiting a tag result are kept on the delegate, so every holder shares them and they
 * outlive view recycling.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline.adapterdelegate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.PolyUtil
import com.hookedonplay.decoviewlib.DecoView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.extension.getTripStartTimestamp
import io.moj.mobile.android.motion.helper.supportDriverScoring
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.CarTimelineEventAdapter
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelineListItemModel
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelinePagerAdapter
import io.moj.mobile.android.motion.ui.shared.AnchorPos
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.AdapterDelegate
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.ItemModel
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.android.motion.ui.widget.GaugeView
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.extension.setFeature
import io.moj.mobile.android.motion.util.extension.setSourcePolyline
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

class TripCompleteAdapter(
    context: Context,
    private val itemClickListener: TimelinePagerAdapter.OnItemClickListener,
    private val tripViewsClickListener: TimelinePagerAdapter.OnTripViewsClickListener
) : AdapterDelegate(context) {

    companion object {
        const val VEHICLE_TIMELINE_ROUTE_SOURCE = "VEHICLE_TIMELINE_ROUTE_SOURCE"
        /**
         * Shared by all holders. It is rebuilt with the current theme's pin tint each time a route
         * is drawn, then handed to the end-point feature.
         */
        private var locationBitmap: Bitmap? = null

        const val VEHICLE_ROUTE_ORIGIN_IMAGE = "VEHICLE_ROUTE_ORIGIN_IMAGE"
        const val VEHICLE_ROUTE_END_IMAGE = "VEHICLE_ROUTE_END_IMAGE"

        /**
         * Passed as the flags argument of DateUtils.formatDateTime so that only the time of day is
         * shown.
         */
        private const val DATE_FORMAT_TIME_ONLY = 1

        /**
         * Padding in pixels around the route bounds when the camera is fitted to them.
         */
        private const val MAP_CAMERA_BOUNDS_PADDING = 35
    }

    /**
     * Any holder's onTagFailed sets this, and the next bind that runs without a tag loading clears
     * it. It is one flag for the whole delegate, not one per trip.
     */
    private var errorUpdatingTrip: Boolean = false

    /**
     * Trip result ids whose tag request has started and has not yet finished or failed. While an
     * id is here, bind shows the spinner and business taps for that trip are ignored.
     */
    internal val tripTagsInProgress = HashSet<String>()
    /**
     * Keyed by TimelineItem.id, not the result id, and holds the trips whose embedded event list
     * is expanded.
     */
    private val expandedItems = HashSet<String>()
    /**
     * The item captured at the moment of a business tap, keyed by result id. This lets onTagDone
     * update the right item even if the holder has been rebound to another trip in the meantime.
     */
    private val tagItems = HashMap<String, TimelineItem>()

    override fun getViewType() = R.layout.item_car_timeline_trip_completed

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_car_timeline_trip_completed, parent, false)
        return TripCompletedViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, item: ItemModel, position: Int) {
        val timelineItemModel = item as TimelineListItemModel.TimelineItemModel
        val timelineItem = timelineItemModel.timelineItem
        timelineItem.let {
            // The bind runs 100 ms later on the current thread's looper, not right away.
            // isDataLoading is true only when the trip has a result id that is in
            // tripTagsInProgress; a missing result or id gives false.
            Handler().postDelayed({
                (viewHolder as TripCompletedViewHolder).bind(
                    it,
                    it.result?.id?.let { tripId -> tripId in tripTagsInProgress } == true
                )
            }, 100)
        }
    }

    /**
     * Accepts every TimelineItemModel, whatever its timeline type.
     */
    override fun isForViewType(item: ItemModel, position: Int): Boolean {
        return item is TimelineListItemModel.TimelineItemModel
    }

    /**
     * Holds one card's views and the last bound item. It also serves as the map-ready callback,
     * the click handler for the card and its controls, the tagging callback and the relay for
     * event-list clicks.
     */
    inner class TripCompletedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), OnMapReadyCallback,
        View.OnClickListener,
        TimelinePagerAdapter.Tagging,
        CarTimelineEventAdapter.OnTimelineClickListener {

        private val mapView = itemView.findViewById<MapView>(R.id.img_map_container_vehicle_timeline)
        private val startLocationTextView = itemView.findViewById<TextView>(R.id.from_place)
        private val startTimeTextView = itemView.findViewById<TextView>(R.id.from_time)
        private val endLocationTextView = itemView.findViewById<TextView>(R.id.to_place)
        private val endTimeTextView = itemView.findViewById<TextView>(R.id.to_time)
        private val titleTextView = itemView.findViewById<TextView>(R.id.txt_event_title)
        private val iconImageView = itemView.findViewById<ImageView>(R.id.img_icon)
        private val iconBackgroundImageView = itemView.findViewById<ImageView>(R.id.img_icon_bg)

        private val eventsContainer = itemView.findViewById<View>(R.id.container_events)
        private val eventsTextView = itemView.findViewById<TextView>(R.id.txt_events)
        private val businessExpenseContainer = itemView.findViewById<View>(R.id.container_business_mark)
        private val businessExpenseImageView = itemView.findViewById<ImageView>(R.id.img_business_mark)
        private val businessExpenseTextView = itemView.findViewById<View>(R.id.txt_business_mark)
        private val spinner = itemView.findViewById<ProgressBar>(R.id.img_spinner)

        private val eventListContainer = itemView.findViewById<View>(R.id.container_event_list)
        private val eventRecyclerView = itemView.findViewById<RecyclerView>(com.metropcs.metrosmartride.R.id.recycler)
        private val eventListAdapter = CarTimelineEventAdapter()

        private val tripCompletedSpinner = itemView.findViewById<ProgressBar>(R.id.img_spinner_car_timeline_trip_completed)
        private val driverScoreView = itemView.findViewById<View>(R.id.container_vehicle_timeline_driver_score)
        private val thisTripScoreView = itemView.findViewById<DecoView>(R.id.thisTripScoreView)
        private val thisTripScoreTextView = itemView.findViewById<TextView>(R.id.thisTripScore)
        private val thisTripScoreLayout = itemView.findViewById<RelativeLayout>(R.id.thisTripScoreLayout)
        private val wasDriverSwitch = itemView.findViewById<SwitchCompat>(R.id.wasDriver)

        private var map: GoogleMap? = null
        /**
         * The last business tag state applied to this holder. It is null until the first bind with
         * loaded data, so that first bind always records it.
         */
        private var prevBusinessTag: Boolean? = null
        /**
         * The item from the latest bind; clicks do nothing while it is null.
         */
        private var timelineItem: TimelineItem? = null
        /**
         * The last excludedriverscore state pushed into the switch. It is null until the first
         * loaded bind, so the switch is always set at least once.
         */
        private var prevWasDriverTag: Boolean? = null

        init {
            // The MapView needs onCreate forwarded before getMapAsync. onMapReady arrives later,
            // so the map can still be null during the first binds.
            mapView?.apply {
                onCreate(null)
                getMapAsync(this@TripCompletedViewHolder)
                isClickable = false
            }
            itemView.setOnClickListener(this@TripCompletedViewHolder)
            eventsContainer.setOnClickListener(this@TripCompletedViewHolder)
            businessExpenseContainer.setOnClickListener(this@TripCompletedViewHolder)
            wasDriverSwitch?.setOnClickListener(this@TripCompletedViewHolder)

            // Nested list of the trip's embedded events; taps on its rows come back through
            // onItemClicked.
            eventRecyclerView.layoutManager = LinearLayoutManager(itemView.context)
            eventRecyclerView.addItemDecoration(DividerItemDecoration(itemView.context))
            eventRecyclerView.adapter = eventListAdapter
            eventListAdapter.onTimelineClickListener = this@TripCompletedViewHolder
        }

        /**
         * Turns off gestures, zoom controls and the toolbar, making the map a static preview. The
         * style comes from a raw resource.
         */
        override fun onMapReady(googleMap: GoogleMap) {
            MapsInitializer.initialize(itemView.context.applicationContext)
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL

            val uiSettings = googleMap.uiSettings
            uiSettings.setAllGesturesEnabled(false)
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isMapToolbarEnabled = false

            map = googleMap
            map?.setMapStyle(MapStyleOptions.loadRawResourceStyle(itemView.context, R.raw.google_map_style))
        }

        /**
         * Draws the route of the item stored in mapView.tag, so bind must set the tag first. It
         * does nothing before onMapReady has stored the map, or when the polyline is null or
         * decodes to no points.
         */
        private fun setMapLocation() {
            if (map == null) return

            // Removes markers and lines left from the item this recycled holder showed before.
            map?.clear()
            (mapView?.tag as TimelineItem).result?.polyline?.takeIf { PolyUtil.decode(it).isNotEmpty() }?.also { polyline ->

                val tripOrigin = MojioFeature(
                    VEHICLE_ROUTE_ORIGIN_IMAGE,
                    PolyUtil.decode(polyline).first(),
                    VEHICLE_ROUTE_ORIGIN_IMAGE,
                    AnchorPos.CENTER
                )
                // The start pin uses the branded marker, centred on the first decoded point.
                map?.setFeature(
                    tripOrigin,
                    mapView.context?.let { MapMarkerUtils.buildBrandedPointMarker(it) }!!
                )

                val tripEnd = MojioFeature(
                    VEHICLE_ROUTE_END_IMAGE,
                    PolyUtil.decode(polyline).last(),
                    VEHICLE_ROUTE_END_IMAGE
                )
                // The end pin is tinted from the theme attribute and placed at the last decoded
                // point.
                locationBitmap =
                    MapMarkerUtils.buildLocationMarker(
                        mapView.context,
                        itemView.context.resolveColorAttr(R.attr.lastTripCardPinTint)
                    )
                map?.setFeature(tripEnd, locationBitmap!!)
                // The route line is added after both pins, and then the camera is fitted to it.
                map?.setSourcePolyline(VEHICLE_TIMELINE_ROUTE_SOURCE, polyline, mapView.context, false)
                updateCamera(polyline)
            }
        }

        /**
         * Picks the camera from how many points the polyline has. Two or more points fit a bounds
         * box padded by MAP_CAMERA_BOUNDS_PADDING and then zoom out one step. Exactly one point
         * centres the camera on it at cameraZoom, 16 by default. No points leave the camera as it
         * is.
         */
        private fun updateCamera(tripPolyline: String, cameraZoom: Float = 16.0F) {
            val locations: List<LatLng> = PolyUtil.decode(tripPolyline)
            if (locations.size > 1) {
                val latLngBoundsBuilder = LatLngBounds.Builder()
                for (location in locations) {
                    latLngBoundsBuilder.include(location)
                }
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        latLngBoundsBuilder.build(),
                        MAP_CAMERA_BOUNDS_PADDING
                    )
                )
                // Moves one zoom level out from the fitted view, so the route fills less of the
                // card.
                map?.moveCamera(CameraUpdateFactory.zoomOut())
            } else if (locations.isNotEmpty()) {
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        locations.first(),
                        cameraZoom
                    )
                )
            }
            mapView?.invalidate()
        }

        /**
         * Dispatches on the tapped view's id. Any id not matched, such as the card itself, opens
         * the item through itemClickListener.
         */
        override fun onClick(v: View) {
            timelineItem?.let { timelineItem ->
                when (v.id) {
                    // Toggles expansion for the item's id and passes the adapter position to the
                    // listener. The list itself is shown or hidden by bind, which reads
                    // expandedItems.
                    R.id.container_events -> {
                        timelineItem.id?.let { tripId ->
                            if (expandedItems.contains(tripId)) {
                                expandedItems.remove(tripId)
                            } else {
                                expandedItems.add(tripId)
                            }
                            tripViewsClickListener.onEventsClicked(adapterPosition)
                        }
                    }
                    // The return leaves onClick entirely, so a second tap while this trip's
                    // request is running sends nothing. The flag sent is whether the trip already
                    // carries the business tag, and this holder is passed as the Tagging callback.
                    R.id.container_business_mark -> {
                        timelineItem.result?.id?.let { tripId ->
                            if (tripId in tripTagsInProgress) return
                            tagItems[tripId] = timelineItem
                            tripViewsClickListener.onBusinessExpenseClicked(
                                tripId,
                                timelineItem.result?.tags?.contains("business") == true,
                                this@TripCompletedViewHolder
                            )
                        }
                    }
                    // Sends whether the trip currently carries the excludedriverscore tag.
                    R.id.wasDriver -> {
                        timelineItem.result?.id?.let { tripId ->
                            tripViewsClickListener.onWasDriverClicked(
                                tripId,
                                timelineItem.result?.tags?.contains("excludedriverscore") == true
                            )
                        }
                    }
                    else -> itemClickListener.onItemClicked(timelineItem)
                }
            }
        }

        /**
         * Fills the card in three parts: the event list, one of three main panels, and the labels
         * with the business mark. While isDataLoading is true, a spinner replaces the business
         * icon and the was-driver switch is not synced.
         */
        fun bind(timelineItem: TimelineItem, isDataLoading: Boolean) {
            this.timelineItem = timelineItem
            // The event row can be tapped only when embedded items exist. The list opens only when
            // the trip is expanded and has items.
            this.timelineItem?.id?.let { tripId ->
                eventsContainer.isEnabled = timelineItem.embeddedItems?.isNotEmpty() == true

                if (tripId in expandedItems && timelineItem.embeddedItems?.isNotEmpty() == true) {
                    eventListContainer.visibility = View.VISIBLE
                    eventListAdapter.timeline = timelineItem.embeddedItems
                } else {
                    eventListContainer.visibility = View.GONE
                }
            }

            // Chooses the panel when driver scoring is supported. A known score shows the gauge
            // and a score still pending shows a spinner. In every other case, including no scoring
            // support, the map is drawn.
            if (itemView.context.supportDriverScoring() && timelineItem.driverScore != null) {
                driverScoreView?.visibility = View.VISIBLE
                mapView?.visibility = View.GONE
                tripCompletedSpinner.visibility = View.GONE
                thisTripScoreView?.run {
                    visibility = View.VISIBLE
                    thisTripScoreLayout?.visibility = View.VISIBLE
                    thisTripScoreTextView?.visibility = View.VISIBLE
                    wasDriverSwitch?.visibility = View.VISIBLE
                    // The score is scaled by 100 and truncated, so 0.874 becomes 87.
                    GaugeView.setupGaugeView(itemView, R.id.thisTripScoreView, (timelineItem.driverScore!! * 100).toInt(), null)
                    if (wasDriverSwitch?.isChecked!!) thisTripScoreTextView?.text = (timelineItem.driverScore!! * 100).toInt().toString()

                    val tripExcludedFromScoring = timelineItem.result?.tags?.contains("excludedriverscore")
                    if (!isDataLoading && tripExcludedFromScoring != null) {
                        // The switch is set from the tag only when the tag differs from the value
                        // last applied on this holder, so a rebind with unchanged tags leaves the
                        // switch alone. Checked means the tag is absent.
                        if (prevWasDriverTag != tripExcludedFromScoring) {
                            wasDriverSwitch.isChecked = !tripExcludedFromScoring
                            prevWasDriverTag = tripExcludedFromScoring
                        }
                        // INVISIBLE rather than GONE hides an excluded trip's score while keeping
                        // its space in the layout.
                        if (tripExcludedFromScoring) {
                            thisTripScoreView.visibility = View.INVISIBLE
                            thisTripScoreLayout?.visibility = View.INVISIBLE
                            thisTripScoreTextView?.visibility = View.INVISIBLE
                        } else {
                            thisTripScoreView.visibility = View.VISIBLE
                            thisTripScoreLayout?.visibility = View.VISIBLE
                            thisTripScoreTextView?.visibility = View.VISIBLE
                            thisTripScoreTextView?.text = (timelineItem.driverScore!! * 100).toInt().toString()
                        }
                    }
                }
            } else if (itemView.context.supportDriverScoring() && timelineItem.shouldUpdateDriverScore()) {
                driverScoreView?.visibility = View.GONE
                mapView?.visibility = View.GONE
                tripCompletedSpinner.visibility = View.VISIBLE
            } else {
                driverScoreView?.visibility = View.GONE
                tripCompletedSpinner.visibility = View.GONE
                mapView?.visibility = View.VISIBLE
                // setMapLocation reads the item back from this tag.
                mapView?.tag = timelineItem
                setMapLocation()
            }

            this.timelineItem?.type?.also { timelineType ->
                titleTextView.text = context.getString(timelineType.stringResId)
                iconImageView.setImageResource(timelineType.drawableResId)
                iconImageView.setColorFilter(
                    context.resolveColorAttr(R.attr.primaryForegroundColor),
                    PorterDuff.Mode.SRC_ATOP
                )
                iconBackgroundImageView.setColorFilter(
                    context.resolveColorAttr(timelineType.defaultColorAttrId),
                    PorterDuff.Mode.SRC_ATOP
                )
            }

            val context = itemView.context
            // Missing origin or target names fall back to the unknown-location string.
            startLocationTextView.text = timelineItem.origin?.name ?: context.getString(R.string.unknown_location)
            startTimeTextView.text = DateUtils.formatDateTime(
                context, timelineItem.getTripStartTimestamp(),
                DATE_FORMAT_TIME_ONLY
            )
            endLocationTextView.text = timelineItem.target?.name ?: context.getString(R.string.unknown_location)
            endTimeTextView.text = DateUtils.formatDateTime(
                context,
                timelineItem.startTimeAsLong,
                DATE_FORMAT_TIME_ONLY
            )

            // The count is used twice: as the number and to pick the quantity string from the
            // plurals resource.
            val numOfEvents = timelineItem.embeddedItems.orEmpty().size
            eventsTextView.text = context.getString(
                R.string.vehicle_timeline_events,
                numOfEvents,
                context.resources.getQuantityString(R.plurals.events, numOfEvents)
            )

            // Null when there is no result or no tags; only true selects the "on" icon.
            val isBusiness = timelineItem.result?.tags?.contains("business")

            if (!isDataLoading) {
                businessExpenseImageView.visibility = View.VISIBLE
                if (isBusiness == true) {

                    businessExpenseImageView.setImageResource(R.drawable.ic_biz_expense_on)
                    businessExpenseImageView.setColorFilter(
                        itemView.context.resolveColorAttr(R.attr.primaryBackgroundColor),
                        PorterDuff.Mode.SRC_ATOP
                    )
                } else {

                    businessExpenseImageView.setImageResource(R.drawable.ic_biz_expense_off)
                    businessExpenseImageView.setColorFilter(
                        ContextCompat.getColor(context, R.color.pinkish_grey),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
                // Records the applied state. errorUpdatingTrip forces this even when the state is
                // unchanged, and it is reset here.
                if (prevBusinessTag != isBusiness || errorUpdatingTrip) {
                    errorUpdatingTrip = false
                    businessExpenseImageView.visibility = View.VISIBLE
                    prevBusinessTag = isBusiness
                }
                spinner.visibility = View.GONE
            } else {
                businessExpenseImageView.visibility = View.GONE
                spinner.visibility = View.VISIBLE
            }
        }

        /**
         * The id stays in the shared set until onTagDone or onTagFailed removes it.
         */
        override fun onTagStarted(tripId: String) {
            tripTagsInProgress.add(tripId)
        }

        /**
         * Toggles the tag on an item. It prefers the item stored at tap time, or else this
         * holder's current item if its result id matches. If neither is found, no tags change, but
         * the id is still released. For example, tags [business] with tag business become [], and
         * tags [x] with tag business become [business, x].
         */
        override fun onTagDone(tripId: String, tag: String) {
            val taggedItem = tagItems.remove(tripId) ?: timelineItem?.takeIf { it.result?.id == tripId }
            val tags = taggedItem?.result?.tags.orEmpty()

            if (tags.contains(tag)) {
                taggedItem?.result?.tags = tags.filterNot { it == tag }
            } else {
                mutableListOf(tag).apply { addAll(tags) }.also { newTags ->
                    taggedItem?.result?.tags = newTags
                }
            }
            tripTagsInProgress.remove(tripId)
        }

        /**
         * Drops the pending item and releases the id without changing any tags. The flag makes the
         * next loaded bind record the business state again.
         */
        override fun onTagFailed(tripId: String) {
            errorUpdatingTrip = true
            tagItems.remove(tripId)
            tripTagsInProgress.remove(tripId)
        }

        override fun onItemClicked(timelineItem: TimelineItem) {
            itemClickListener.onItemClicked(timelineItem)
        }
    }
}
