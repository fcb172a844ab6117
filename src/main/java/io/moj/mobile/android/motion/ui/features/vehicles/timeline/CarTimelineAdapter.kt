/*
 * Shows a vehicle's timeline in a RecyclerView, binding completed trips to a card with a map or
 * driver score and binding every other event type to a simpler row. setTimeline fills the shown
 * list, and each bind is posted 100 ms later and dropped if the row has since been recycled or the
 * list replaced. The tagging calls share tripTagsInProgress and errorUpdatingTrip with the trip
 * holders, which use them to swap the business icon for a spinner. Clicks on rows, tags, the
 * driver switch and the events toggle all go to the one OnTimelineClickListener set through
 * setOnTimelineClickListener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline

import android.annotation.SuppressLint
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
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.PolyUtil
import com.hookedonplay.decoviewlib.DecoView

import io.moj.java.sdk.model.TirePressureObject
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.stream.IconType
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.model.timeline.TimelineType
import io.moj.mobile.android.motion.extension.getTripStartTimestamp
import io.moj.mobile.android.motion.helper.supportDriverScoring
import io.moj.mobile.android.motion.ui.shared.AnchorPos
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.android.motion.ui.widget.GaugeView
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.NotificationUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.isTirePressureVeryLow
import io.moj.mobile.android.motion.util.extension.setFeature
import io.moj.mobile.android.motion.util.extension.setSourcePolyline
import io.moj.mobile.module.utility.android.common.TimeUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

/**
 * Adapter class for "Timeline" tab on vehicle detail screen
 */
class CarTimelineAdapter : RecyclerView.Adapter<CarTimelineAdapter.ViewHolder>() {
    companion object {
        /**
         * Passed as the flags argument of DateUtils.formatDateTime for the start and end times of
         * a row.
         */
        private const val DATE_FORMAT_TIME_ONLY = 1

        /**
         * Padding in pixels around the route bounds when the trip camera is fitted to the whole
         * polyline.
         */
        private const val MAP_CAMERA_BOUNDS_PADDING = 35

        /**
         * Returned by getItemViewType and matched in onCreateViewHolder; only TRIP_COMPLETED items
         * get the map card, and every other type shares the event row layout.
         */
        private const val VIEW_TYPE_TRIP_COMPLETED = 0
        private const val VIEW_TYPE_ALL_EVENTS = 1

        const val VEHICLE_ROUTE_ORIGIN_SOURCE = "VEHICLE_ROUTE_ORIGIN_SOURCE"
        /**
         * Used as both the asset id and the image id of the start and end markers placed in
         * setMapLocation.
         */
        const val VEHICLE_ROUTE_ORIGIN_IMAGE = "VEHICLE_ROUTE_ORIGIN_IMAGE"
        const val VEHICLE_ROUTE_END_SOURCE = "VEHICLE_ROUTE_END_SOURCE"
        const val VEHICLE_ROUTE_END_IMAGE = "VEHICLE_ROUTE_END_IMAGE"
        /**
         * Source id under which the trip polyline is drawn on the small map.
         */
        const val VEHICLE_TIMELINE_ROUTE_SOURCE = "VEHICLE_TIMELINE_ROUTE_SOURCE"
    }

    /**
     * The business and driver callbacks receive whether the tag is currently present, read before
     * any change; onEventsClicked receives the adapter position of the toggled row.
     */
    interface OnTimelineClickListener {
        fun onItemClicked(timelineItem: TimelineItem)
        fun onBusinessExpenseClicked(tripId: String, enabled: Boolean)
        fun onWasDriverClicked(tripId: String, enabled: Boolean)
        fun onEventsClicked(position: Int)
    }

    /**
     * Read only when a CAR_ADDED row is bound, to build its make, model and year text.
     */
    var vehicle: Vehicle? = null
    /**
     * Holds only the items that passed the filter in setTimeline; positions in the adapter are
     * indices into this list.
     */
    val timeline = ArrayList<TimelineItem>()

    private var listener: OnTimelineClickListener? = null
    /**
     * Trip ids with a tag update in flight, added by taggingStarted and removed by either
     * tagging-ended call; while an id is here its business icon is replaced by a spinner and
     * further business clicks are ignored.
     */
    private val tripTagsInProgress = HashSet<String>()
    /**
     * Timeline item ids whose embedded event list is open; kept here rather than in a holder so
     * the state survives recycling.
     */
    private val expandedItems = HashSet<String>()
    /**
     * When set, it replaces the default location pin as the end marker of every trip map.
     */
    private var vehicleBitmap: Bitmap? = null
    /**
     * Adapter-wide flag raised by taggingEndedWithError and cleared by the next trip holder that
     * binds while not loading.
     */
    private var errorUpdatingTrip: Boolean = false

    /**
     * Rebinds every row so trip maps drawn afterwards use the new end marker; a null bitmap brings
     * back the tinted location pin.
     */
    fun addVehicleBitmap(bitmap: Bitmap?) {
        vehicleBitmap = bitmap
        notifyDataSetChanged()
    }

    /**
     * Any item whose type is not TRIP_COMPLETED, including a null type, gets the event row.
     */
    override fun getItemViewType(position: Int) =
        if (timeline[position].type == TimelineType.TRIP_COMPLETED) VIEW_TYPE_TRIP_COMPLETED else VIEW_TYPE_ALL_EVENTS

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEW_TYPE_TRIP_COMPLETED -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_car_timeline_trip_completed, parent, false)
                TripCompletedViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_car_timeline, parent, false)
                EventViewHolder(view)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Compares the start of day of this item with the previous one; at position 0 there is no
        // previous item, so the result is false and the date header is shown. For example, two
        // items at 09:00 and 18:00 on the same day give true, hiding the second header.
        val lookBack = 1
        val isSameDate = timeline.getOrNull(position)?.let { timelineItem ->
            timeline.getOrNull(position - lookBack)?.let { prevTimelineItem ->
                TimeUtils.getBeginningOfDay(timelineItem.startTimeAsLong) == TimeUtils.getBeginningOfDay(prevTimelineItem.startTimeAsLong)
            }
        } ?: false

        val timelineItem = timeline[position]
        // The bind runs on the main looper after 100 ms, so the tagging state is read at that
        // later moment rather than when the bind was requested.
        Handler().postDelayed({
            // Skips the delayed bind if the holder now shows another position or the list no
            // longer holds this same instance at that index, which happens after recycling or
            // setTimeline.
            if (holder.adapterPosition != position || timeline.getOrNull(position) !== timelineItem) return@postDelayed
            val tripId = timelineItem.result?.id
            val tripIsTagging = if (timelineItem.result != null && tripId != null) {
                tripTagsInProgress.contains(tripId)
            } else
                false

            holder.bind(timelineItem, isSameDate, tripIsTagging)
        }, 100)
    }

    override fun getItemCount() = timeline.size

    fun setOnTimelineClickListener(listener: OnTimelineClickListener) {
        this.listener = listener
    }

    /**
     * Replaces the whole list; a null argument leaves it empty.
     */
    fun setTimeline(timeline: List<TimelineItem>?) {
        this.timeline.clear()
        /**
         *  Hide filtered items from timeline
         **/
        timeline?.filter {
            // Items with a null type are dropped, as are types whose shouldShowOnTimeline is
            // false.
            it.type?.shouldShowOnTimeline == true
        }?.let { shownTimelineItems ->
            this.timeline.addAll(shownTimelineItems)
        }
        notifyDataSetChanged()
    }

    /**
     * Rebinds all rows so the matching trip shows its spinner in place of the business icon.
     */
    fun taggingStarted(tripId: String) {
        tripTagsInProgress.add(tripId)
        notifyDataSetChanged()
    }

    fun taggingEnded(tripId: String, tag: String) {
        // Exactly one shown item must carry this trip id; single throws if none or several match.
        val tripItem = timeline.single { it.result?.id == tripId }
        val tags: List<String> = tripItem.result?.tags ?: emptyList()

        // Toggles the tag on the local copy: with tags ["x"] and tag "business" the result is
        // ["business", "x"], and with ["business", "x"] it becomes ["x"].
        if (tags.contains(tag)) {
            tripItem.result?.tags = tags.filter { it != tag }
        } else {
            val newTags = mutableListOf(tag)
            newTags.addAll(tags)
            tripItem.result?.tags = newTags
        }

        tripTagsInProgress.remove(tripId)
        notifyDataSetChanged()
    }

    fun taggingEndedWithError(tripId: String) {
        // Lets the next trip bind reset its remembered business tag even when the tag value did
        // not change.
        errorUpdatingTrip = true

        tripTagsInProgress.remove(tripId)
        notifyDataSetChanged()
    }

    private fun onItemClicked(adapterPosition: Int) {
        // Skips positions outside the current list.
        if (adapterPosition in timeline.indices) {
            listener?.onItemClicked(timeline[adapterPosition])
        }
    }

    /**
     * Base holder for both layouts; it binds the date header, the title and the icon with its
     * background colours shared by every row.
     */
    abstract inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dateTextView: TextView = itemView.findViewById(R.id.txt_timeline_title)
        private val titleTextView: TextView = itemView.findViewById(R.id.txt_event_title)
        private val iconImageView: ImageView = itemView.findViewById(R.id.img_icon)
        private val iconBackgroundImageView: ImageView = itemView.findViewById(R.id.img_icon_bg)

        /**
         * hideDate hides the date header when the previous row falls on the same day;
         * isDataLoading is used only by the trip holder.
         */
        open fun bind(timelineItem: TimelineItem, hideDate: Boolean, isDataLoading: Boolean) {
            with(itemView) {
                val context = itemView.context
                dateTextView.text = ContentUtils.formatTripDate(context, timelineItem.startTimeAsLong)
                dateTextView.visibility = if (hideDate) View.GONE else View.VISIBLE

                // When the type is null, the icon, title and colour filters keep whatever this
                // view showed before.
                timelineItem.type?.let { type ->
                    iconImageView.setImageResource(type.drawableResId)

                    when (type) {
                        // Seatbelt and tire rows prefer the item's own name as title and fall back
                        // to the type's string.
                        TimelineType.SEATBELT -> {
                            titleTextView.text = timelineItem.name ?: context.getString(type.stringResId)
                            iconImageView.setColorFilter(
                                resolveColorAttr(context, type.defaultColorAttrId),
                                PorterDuff.Mode.SRC_IN
                            )
                            iconBackgroundImageView.setColorFilter(
                                resolveColorAttr(context, R.attr.activityBackgroundColor),
                                PorterDuff.Mode.SRC_ATOP
                            )
                        }
                        TimelineType.TIRE_PRESSURE -> {
                            titleTextView.text = timelineItem.name ?: context.getString(type.stringResId)
                            val tirePressureObject: TirePressureObject? = timelineItem.obj?.tirePressureObject
                            // A very low reading tints the icon with the third status colour, any
                            // other reading or a missing pressure object with the second.
                            if (tirePressureObject != null && tirePressureObject.isTirePressureVeryLow()) {
                                iconImageView.setColorFilter(
                                    resolveColorAttr(context, R.attr.statusThreeColor),
                                    PorterDuff.Mode.SRC_IN
                                )
                            } else {
                                iconImageView.setColorFilter(
                                    resolveColorAttr(context, R.attr.statusTwoColor),
                                    PorterDuff.Mode.SRC_IN
                                )
                            }
                            iconBackgroundImageView.setColorFilter(
                                resolveColorAttr(context, R.attr.activityBackgroundColor),
                                PorterDuff.Mode.SRC_ATOP
                            )
                        }
                        // These types always use the type's fixed title, tint the icon with the
                        // type colour and keep a plain background.
                        TimelineType.OIL_LEVEL,
                        TimelineType.OIL_PRESSURE,
                        TimelineType.BATTERY_PREDICTION,
                        TimelineType.AIR_FILTER_PREDICTION -> {
                            titleTextView.text = context.getString(type.stringResId)
                            iconImageView.setColorFilter(
                                resolveColorAttr(context, type.defaultColorAttrId),
                                PorterDuff.Mode.SRC_IN
                            )
                            iconBackgroundImageView.setColorFilter(
                                resolveColorAttr(context, R.attr.activityBackgroundColor),
                                PorterDuff.Mode.SRC_ATOP
                            )
                        }
                        else -> {
                            // All other types, DTC and TRIP_COMPLETED included, invert the scheme:
                            // foreground-coloured icon on a background tinted with the type
                            // colour.
                            titleTextView.text = context.getString(type.stringResId)
                            iconImageView.setColorFilter(
                                resolveColorAttr(context, R.attr.primaryForegroundColor),
                                PorterDuff.Mode.SRC_ATOP
                            )
                            iconBackgroundImageView.setColorFilter(
                                resolveColorAttr(context, type.defaultColorAttrId),
                                PorterDuff.Mode.SRC_ATOP
                            )
                        }
                    }
                }

                // Runs after the type branch above, so for DTC it overwrites the background tint
                // just set; the type is non-null here because it equals DTC.
                if (timelineItem.type == TimelineType.DTC) {
                    // update icon background colour depending on severity
                    val iconType = IconType.fromKey(timelineItem.icon?.name)

                    val colorId = when (iconType) {
                        IconType.WARNING -> R.attr.statusTwoColor
                        IconType.ALERT -> R.attr.statusThreeColor
                        else -> timelineItem.type!!.defaultColorAttrId
                    }

                    iconBackgroundImageView.setColorFilter(
                        resolveColorAttr(context, colorId),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
    }

    /**
     * Row for every non-trip event; a tap reports the item at the holder's current adapter
     * position.
     */
    @Suppress("KDocMissingDocumentation")
    inner class EventViewHolder(itemView: View) : ViewHolder(itemView), View.OnClickListener {
        private val descriptionTextView: TextView = itemView.findViewById(R.id.txt_description)
        private val timeTextView: TextView = itemView.findViewById(R.id.txt_event_time)

        init {
            itemView.setOnClickListener(this)
        }

        /**
         * adapterPosition can be out of range, for example during removal, and onItemClicked then
         * does nothing.
         */
        override fun onClick(v: View) {
            onItemClicked(adapterPosition)
        }

        override fun bind(timelineItem: TimelineItem, hideDate: Boolean, isDataLoading: Boolean) {
            super.bind(timelineItem, hideDate, isDataLoading)

            // DTC severity maps WARNING to the moderate text, ALERT to the severe text and any
            // other icon, or none, to the minor text.
            val descriptionText = when (timelineItem.type) {
                TimelineType.DTC -> {
                    // update description text depending on severity
                    val iconType = IconType.fromKey(timelineItem.icon?.name)
                    when (iconType) {
                        IconType.WARNING -> {
                            itemView.context.getString(R.string.vehicle_timeline_type_dtc_description_moderate)
                        }
                        IconType.ALERT -> {
                            itemView.context.getString(R.string.vehicle_timeline_type_dtc_description_severe)
                        }
                        else -> {
                            itemView.context.getString(R.string.vehicle_timeline_type_dtc_description_minor)
                        }
                    }
                }
                // A speed-limit item must carry a summary, since it is forced non-null here.
                TimelineType.SPEED_LIMIT -> NotificationUtils.getFormattedSpeedLimitTitle(itemView.context, timelineItem.summary!!)
                TimelineType.DISTURBANCE -> itemView.context.getString(R.string.vehicle_timeline_type_disturbance_description)
                TimelineType.CAR_ADDED -> {
                    // An empty make, model and year string is replaced by the fallback text before
                    // it goes into the description.
                    val makeModelString: String = VehicleUtils.getMakeModelYear(vehicle?.vinDetails).let {
                        it.ifEmpty { itemView.context.getString(R.string.vehicle_timeline_type_car_added_no_make_model) }
                    }

                    itemView.context.getString(R.string.vehicle_timeline_type_car_added_description, makeModelString)
                }
                TimelineType.LOW_BATTERY -> itemView.context.getString(R.string.vehicle_timeline_type_low_battery_description)
                TimelineType.BATTERY_PREDICTION -> itemView.context.getString(R.string.vehicle_timeline_type_battery_description)
                TimelineType.AIR_FILTER_PREDICTION -> itemView.context.getString(R.string.vehicle_timeline_type_air_filter_description)
                TimelineType.TIRE_PRESSURE -> timelineItem.summary
                TimelineType.OIL_LEVEL -> timelineItem.name
                TimelineType.OIL_PRESSURE -> timelineItem.name
                else -> timelineItem.summary
            }

            descriptionTextView.text = descriptionText
            // The event time is the item's start time shown as a time of day only.
            timeTextView.text = DateUtils.formatDateTime(itemView.context, timelineItem.startTimeAsLong, DATE_FORMAT_TIME_ONLY)
        }
    }

    /**
     * Card for a completed trip: places, times, event count, business tag, an expandable list of
     * embedded events and either a static map or the driver score gauge.
     */
    @Suppress("KDocMissingDocumentation")
    inner class TripCompletedViewHolder(itemView: View) : ViewHolder(itemView), View.OnClickListener, OnMapReadyCallback,
        CarTimelineEventAdapter.OnTimelineClickListener {
        private val mapView: MapView? = itemView.findViewById(R.id.img_map_container_vehicle_timeline)
        private val startLocationTextView: TextView = itemView.findViewById(R.id.from_place)
        private val startTimeTextView: TextView = itemView.findViewById(R.id.from_time)
        private val endLocationTextView: TextView = itemView.findViewById(R.id.to_place)
        private val endTimeTextView: TextView = itemView.findViewById(R.id.to_time)
        private val eventsContainer: View = itemView.findViewById(R.id.container_events)
        private val eventsTextView: TextView = itemView.findViewById(R.id.txt_events)
        private val businessExpenseContainer: View = itemView.findViewById(R.id.container_business_mark)
        private val businessExpenseImageView: ImageView = itemView.findViewById(R.id.img_business_mark)
        private val businessExpenseTextView: View = itemView.findViewById(R.id.txt_business_mark)
        private val spinner: ProgressBar = itemView.findViewById(R.id.img_spinner)
        private val eventListContainer: View = itemView.findViewById(R.id.container_event_list)
        private val eventListRecyclerView: RecyclerView = itemView.findViewById(com.metropcs.metrosmartride.R.id.recycler)
        /**
         * Each card owns its own nested adapter, refilled on bind when the card is expanded.
         */
        private val eventListAdapter: CarTimelineEventAdapter = CarTimelineEventAdapter()
        private val tripCompletedSpinner: ProgressBar = itemView.findViewById(R.id.img_spinner_car_timeline_trip_completed)
        private val driverScoreView: View? = itemView.findViewById(R.id.container_vehicle_timeline_driver_score)

        /**
         * Stays null until onMapReady runs; setMapLocation draws nothing before then.
         */
        private var map: GoogleMap? = null

        /**
         * Last tag values applied by this holder, so the icon and switch are only reset when the
         * tag actually changes.
         */
        private var prevBusinessTag: Boolean? = null
        private var prevWasDriverTag: Boolean? = null

        private val thisTripScoreView: DecoView? = itemView.findViewById(R.id.thisTripScoreView)
        private val thisTripScoreTextView: TextView? = itemView.findViewById(R.id.thisTripScore)
        private val thisTripScoreLayout: RelativeLayout? = itemView.findViewById(R.id.thisTripScoreLayout)
        private val wasDriverSwitch: SwitchCompat? = itemView.findViewById(R.id.wasDriver)

        /**
         * The MapView is created with no saved state and the map is requested once per holder, not
         * once per bind.
         */
        init {
            mapView?.apply {
                onCreate(null)
                getMapAsync(this@TripCompletedViewHolder)
                isClickable = false
            }

            // All four views share onClick, which dispatches on the clicked view's id.
            itemView.setOnClickListener(this)
            eventsContainer.setOnClickListener(this)
            businessExpenseContainer.setOnClickListener(this)
            wasDriverSwitch?.setOnClickListener(this)

            eventListRecyclerView.apply {
                layoutManager = LinearLayoutManager(itemView.context)
                addItemDecoration(DividerItemDecoration(itemView.context))
                adapter = eventListAdapter
            }

            // Taps on nested events come back through this holder's onItemClicked and are
            // forwarded to the adapter listener.
            eventListAdapter.setOnTimelineClickListener(this)
        }

        /**
         * Disables every gesture, zoom control and toolbar so the map is a static preview, then
         * applies the raw style resource.
         */
        @SuppressLint("VisibleForTests")
        override fun onMapReady(googleMap: GoogleMap) {
            MapsInitializer.initialize(itemView.context.applicationContext)
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            googleMap.uiSettings.apply {
                setAllGesturesEnabled(false)
                isZoomControlsEnabled = false
                isMapToolbarEnabled = false
            }
            map = googleMap

            map?.setMapStyle(MapStyleOptions.loadRawResourceStyle(itemView.context, R.raw.google_map_style))
        }

        /**
         * Draws the trip held in the MapView tag: start marker, end marker, route line, then the
         * camera fit.
         */
        private fun setMapLocation() {
            // Returns without drawing until onMapReady has stored the map; the previous drawing is
            // cleared before anything new is added.
            val nonNullMap = map ?: return
            nonNullMap.clear()

            // bind stores the item in the tag immediately before calling this method.
            val timelineItem = mapView?.tag as TimelineItem

            // The first decoded point is the origin marker and the last is the end marker. If the
            // trip has no polyline, or one without points, the map is left cleared.
            timelineItem.result?.polyline?.takeIf { PolyUtil.decode(it).isNotEmpty() }?.let { tripPolyline ->
                val tripStartFeature = MojioFeature(
                    assetId = VEHICLE_ROUTE_ORIGIN_IMAGE,
                    latLng = PolyUtil.decode(tripPolyline).first(),
                    imageId = VEHICLE_ROUTE_ORIGIN_IMAGE,
                    anchorPos = AnchorPos.CENTER
                )
                // The start marker is the branded point image, anchored at its centre.
                map?.setFeature(tripStartFeature, MapMarkerUtils.buildBrandedPointMarker(mapView!!.context)!!)

                val tripEndFeature = MojioFeature(
                    assetId = VEHICLE_ROUTE_END_IMAGE,
                    latLng = PolyUtil.decode(tripPolyline).last(),
                    imageId = VEHICLE_ROUTE_END_IMAGE
                )
                // The end marker is the vehicle bitmap when one was supplied, otherwise a location
                // pin tinted with the last trip pin colour.
                val endMarker = vehicleBitmap ?: MapMarkerUtils.buildLocationMarker(mapView!!.context, resolveColorAttr(itemView.context, R.attr.lastTripCardPinTint))
                map?.setFeature(tripEndFeature, endMarker!!)

                map?.setSourcePolyline(VEHICLE_TIMELINE_ROUTE_SOURCE, tripPolyline, mapView?.context, false)

                updateCamera(tripPolyline)
            }
        }

        /**
         * Update the shown [LatLngBounds] of the map.
         *
         * @param polyline The encoded polyline for the camera's bounds
         * @param cameraZoom The camera's zoom
         */
        private fun updateCamera(polyline: String, cameraZoom: Float = 16F) {
            val points = PolyUtil.decode(polyline)
            // With two or more points the camera fits their bounds and then zooms out one level to
            // leave margin around the route.
            if (points.size > 1) {
                val cameraBuilder = LatLngBounds.Builder()
                points.forEach {
                    cameraBuilder.include(it)
                }

                map?.moveCamera(CameraUpdateFactory.newLatLngBounds(cameraBuilder.build(), MAP_CAMERA_BOUNDS_PADDING))
                map?.moveCamera(CameraUpdateFactory.zoomOut())
            } else if (points.isNotEmpty()) {
                // A single point is centred at cameraZoom, 16 by default; no points leave the
                // camera unchanged.
                map?.moveCamera(CameraUpdateFactory.newLatLngZoom(points.first(), cameraZoom))
            }

            mapView?.invalidate()
        }

        /**
         * Reads the item at the current adapter position and returns if that position is outside
         * the list.
         */
        override fun onClick(view: View) {
            val timelineItem = timeline.getOrNull(adapterPosition) ?: return
            when (view.id) {
                R.id.container_business_mark -> {
                    timelineItem.result?.id?.let { tripId ->
                        val tripIsTagging = if (timelineItem.result != null && tripId != null) {
                            tripTagsInProgress.contains(tripId)
                        } else
                            false

                        // A second business tap while the same trip is still tagging is ignored.
                        if (!tripIsTagging) {
                            this@CarTimelineAdapter.listener?.onBusinessExpenseClicked(tripId, timelineItem.result?.tags?.contains("business") == true)
                        }
                    }
                }
                R.id.wasDriver -> {
                    timelineItem.result?.let {
                        // Returns without notifying when the trip has no id; the flag sent is
                        // whether the trip is currently excluded from scoring.
                        this@CarTimelineAdapter.listener?.onWasDriverClicked(it.id ?: return, it.tags?.contains("excludedriverscore") == true)
                    }
                }
                R.id.container_events -> {
                    timelineItem.id?.let {
                        // Toggles the expanded state for this item id, then rebinds the row so the
                        // list opens or closes.
                        if (expandedItems.contains(it)) {
                            expandedItems.remove(it)
                        } else {
                            expandedItems.add(it)
                        }
                        this@CarTimelineAdapter.listener?.onEventsClicked(adapterPosition)
                        notifyItemChanged(adapterPosition)
                    }
                }
                else -> onItemClicked(adapterPosition)
            }
        }

        /**
         * Called by the nested event adapter with the embedded event that was tapped.
         */
        override fun onItemClicked(timelineItem: TimelineItem) {
            listener?.onItemClicked(timelineItem)
        }

        /**
         * The item's startTimeAsLong is shown as the end time, while the start time comes from
         * getTripStartTimestamp.
         */
        override fun bind(timelineItem: TimelineItem, hideDate: Boolean, isDataLoading: Boolean) {
            super.bind(timelineItem, hideDate, isDataLoading)
            val context: Context = itemView.context

            // Populate start and end address fields
            startLocationTextView.text = timelineItem.origin?.name ?: context.getString(R.string.unknown_location)
            startTimeTextView.text =
                DateUtils.formatDateTime(context, timelineItem.getTripStartTimestamp(), DATE_FORMAT_TIME_ONLY)
            endLocationTextView.text = timelineItem.target?.name ?: context.getString(R.string.unknown_location)
            endTimeTextView.text = DateUtils.formatDateTime(context, timelineItem.startTimeAsLong, DATE_FORMAT_TIME_ONLY)

            // Populate events summary
            val eventCount = timelineItem.embeddedItems?.size ?: 0
            // The plural form follows the count, so 1 picks the singular event word and 0 or 3 the
            // plural.
            eventsTextView.text =
                context.getString(R.string.vehicle_timeline_events, eventCount, context.resources.getQuantityString(R.plurals.events, eventCount))

            /**
             *  Render Business Expense tag
             **/
            val tripIsBusiness = timelineItem.result?.tags?.contains("business")
            // While tagging is in progress the icon is hidden and the spinner shown; otherwise the
            // icon shows the on state only when the "business" tag is present, and missing tags
            // count as off.
            if (!isDataLoading) {
                businessExpenseImageView.visibility = View.VISIBLE

                if (tripIsBusiness == true) {
                    businessExpenseImageView.setImageResource(R.drawable.ic_biz_expense_on)
                    businessExpenseImageView.setColorFilter(
                        resolveColorAttr(context, R.attr.primaryBackgroundColor),
                        PorterDuff.Mode.SRC_ATOP
                    )
                } else {
                    businessExpenseImageView.setImageResource(R.drawable.ic_biz_expense_off)
                    businessExpenseImageView.setColorFilter(ContextCompat.getColor(context, R.color.pinkish_grey), PorterDuff.Mode.SRC_ATOP)
                }

                // The flag is adapter-wide, so the first trip holder bound after a failed tagging
                // clears it.
                if (prevBusinessTag != tripIsBusiness || errorUpdatingTrip) {
                    errorUpdatingTrip = false
                    businessExpenseImageView.visibility = View.VISIBLE
                    prevBusinessTag = tripIsBusiness
                }

                spinner.visibility = View.GONE
            } else {
                businessExpenseImageView.visibility = View.GONE
                spinner.visibility = View.VISIBLE
            }

            /**
             *  Show previous events
             **/
            timelineItem.id?.let {
                // The events row is clickable only when the trip has embedded items; with a null
                // item id this block is skipped.
                eventsContainer.isEnabled = timelineItem.embeddedItems?.isNotEmpty() == true

                // The nested list opens only when the id is expanded and there are items to show.
                if (expandedItems.contains(it) && timelineItem.embeddedItems?.isNotEmpty() == true) {
                    eventListContainer.visibility = View.VISIBLE
                    eventListAdapter.setTimeline(timelineItem.embeddedItems)
                } else {
                    eventListContainer.visibility = View.GONE
                }
            }

            /**
             *  Show or Hide Map View
             **/
            val showDrivingScore = itemView.context.supportDriverScoring() && timelineItem.driverScore != null
            // The score card replaces the map when scoring is supported and a score exists.
            if (showDrivingScore) {
                driverScoreView?.visibility = View.VISIBLE

                mapView?.visibility = View.GONE
                tripCompletedSpinner.visibility = View.GONE

                thisTripScoreView?.apply {
                    visibility = View.VISIBLE
                    thisTripScoreLayout?.visibility = View.VISIBLE
                    thisTripScoreTextView?.visibility = View.VISIBLE
                    wasDriverSwitch?.visibility = View.VISIBLE

                    // The score is a fraction scaled to a whole percentage, so 0.87 becomes 87.
                    GaugeView.setupGaugeView(itemView, R.id.thisTripScoreView,
                        (timelineItem.driverScore!! * 100).toInt(), null)

                    if (wasDriverSwitch!!.isChecked) {
                        thisTripScoreTextView?.let {
                            it.text = (timelineItem.driverScore!! * 100).toInt().toString()
                        }
                    }

                    val tripIsExcluded = timelineItem.result?.tags?.contains("excludedriverscore")
                    if (tripIsExcluded != null) {
                        // The switch is set to the inverse of the exclusion tag only when the tag
                        // differs from the value this holder last applied.
                        if (prevWasDriverTag != tripIsExcluded) {
                            wasDriverSwitch.isChecked = !tripIsExcluded
                            prevWasDriverTag = tripIsExcluded
                        }

                        // An excluded trip hides the gauge and score with INVISIBLE, keeping their
                        // layout space; when tags are null the views stay visible.
                        if (tripIsExcluded) {
                            visibility = View.INVISIBLE
                            thisTripScoreLayout?.visibility = View.INVISIBLE
                            thisTripScoreTextView?.visibility = View.INVISIBLE

                        } else {
                            visibility = View.VISIBLE
                            thisTripScoreLayout?.visibility = View.VISIBLE
                            thisTripScoreTextView?.visibility = View.VISIBLE

                            thisTripScoreTextView?.let {
                                it.text = (timelineItem.driverScore!! * 100).toInt().toString()
                            }
                        }
                    }
                }
            } else {
                // Without a score the map is shown and drawn for this item; if the map is not
                // ready yet it stays blank.
                driverScoreView?.visibility = View.GONE

                tripCompletedSpinner.visibility = View.GONE
                mapView?.visibility = View.VISIBLE

                mapView?.tag = timelineItem

                setMapLocation()
            }
        }
    }
}
