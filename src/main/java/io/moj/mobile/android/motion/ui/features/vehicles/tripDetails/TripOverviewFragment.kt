/*
 * Shows one trip's overview: a map, the start and end times and addresses, a row of trip stats,
 * and a list of the vehicle's timeline events during the trip. onCreateView builds the map
 * presenter and binds every view, and onActivityCreated starts the asset-device-map loader. When
 * the trip arrives through onTripLoaded, the fragment fills the text and stats, hands the trip to
 * the map, and starts a timeline loader for the trip's time range. The loaded events are filtered
 * into the list; an empty first load triggers syncData, which requests the timeline from the REST
 * API. Every lifecycle callback is passed on to mapPresenter after super.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit
import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.GetCarTimelineCallback
import io.moj.mobile.android.motion.data.callback.GetCarTimelineDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.GetTripCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.CarTimelineLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.model.timeline.TimelineType
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.extension.getDetailViewIntent
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.helper.isFuelEfficiencyEnabled
import io.moj.mobile.android.motion.helper.showAverageSpeedOnTripDetails
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.CarTimelineEventAdapter
import io.moj.mobile.android.motion.ui.shared.AppRaterDialogHelper
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.getAverageSpeed
import io.moj.mobile.android.motion.util.getConvertedDistance
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.validation.SanityUtils
import io.moj.mobile.module.utility.android.view.SwipeRefreshLayoutUtils

import java.util.Locale

import org.joda.time.DateTime
import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

/**
 * Each listener interface is one source of callbacks: trip loading, the timeline loader and API
 * call, map taps, view clicks, event-row taps and the asset-device-map loader.
 */
class TripOverviewFragment : TripDetailsBaseFragment(),
    GetTripCallback.Listener,
    CarTimelineLoaderCallbacks.Listener,
    GetCarTimelineCallback.Listener,
    TripOverviewMapPresenter.Listener,
    View.OnClickListener,
    CarTimelineEventAdapter.OnTimelineClickListener,
    AssetDeviceMapLoaderCallbacks.Listener {

    companion object {

        /**
         * syncData compares against this code; any other request code is passed to the base class.
         */
        private const val REQUEST_CODE_API_GET_TRIP_EVENTS = 1
        val TAG: String = TripOverviewFragment::class.java.simpleName

        /**
         * The two loader IDs differ so both loaders can live in the same loaderManager at once.
         */
        private const val LOADER_ID_TRIP_EVENTS = 1
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0

        /**
         * Page size sent with the timeline API request in syncData.
         */
        private const val TRIP_RECORDS_IN_API_PAGE = 300

        /**
         * DateUtils.formatDateTime flags: time only for trips within one day, time plus date when
         * start and end fall on different days.
         */
        private const val TIME_FORMATTER = DateUtils.FORMAT_SHOW_TIME

        private const val TIME_DATE_FORMATTER =
            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE

        private fun newArgument(vehicleId: String, tripId: String): Bundle {
            return TripDetailsBaseFragment.newArgument(vehicleId, tripId)
        }

        /**
         * The arguments carry vehicleId and tripId, built by the base class's newArgument.
         */
        fun newInstance(vehicleId: String, tripId: String): TripOverviewFragment {
            return TripOverviewFragment().apply {
                arguments = newArgument(vehicleId, tripId)
            }
        }
    }

    private lateinit var root: View
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var mapPresenter: TripOverviewMapPresenter
    private lateinit var tripDataContainer: View
    private lateinit var bizDetails: View
    private lateinit var dateTextView: TextView
    private lateinit var startTimeTextView: TextView
    private lateinit var startAddressTextView: TextView
    private lateinit var endTimeTextView: TextView
    private lateinit var endAddressTextView: TextView

    private lateinit var distanceContainer: View
    private lateinit var distanceTextView: TextView
    private lateinit var distanceUnitTextView: TextView

    private lateinit var durationContainer: View
    private lateinit var durationTextView: TextView
    private lateinit var durationUnitTextView: TextView

    private lateinit var efficiencyContainer: View
    private lateinit var efficiencyTextView: TextView
    private lateinit var efficiencyLabelTextView: TextView

    private lateinit var maxSpeedContainer: View
    private lateinit var maxSpeedTextView: TextView
    private lateinit var maxSpeedLabelTextView: TextView

    private lateinit var avgSpeedContainer: View
    private lateinit var avgSpeedTextView: TextView
    private lateinit var avgSpeedLabelTextView: TextView

    private lateinit var eventsContainer: View
    private lateinit var eventsRecyclerView: RecyclerView
    /**
     * Created once per fragment instance and attached to the RecyclerView in onCreateView; it
     * receives filtered items in onLocationsLoaded.
     */
    private val eventListAdapter = CarTimelineEventAdapter()

    /**
     * Stays null until onAssetDeviceMapLoaded runs; onItemClicked reads it for the vehicle name.
     */
    private var asset: Asset? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base result is discarded; this fragment inflates its own root, which later code
        // reads for its context.
        super.onCreateView(inflater, container, savedInstanceState)

        root = inflater.inflate(R.layout.fragment_trip_details_overview, container, false)

        val mapContainer: FrameLayout = root.findViewById(R.id.container_map)

        // The map camera starts at the user's last known location, taken from the
        // GoogleApiClientHelper that Koin provides.
        val mapConfiguration =
            MapConfiguration.Builder().initialCamera(get<GoogleApiClientHelper>().lastUserLatLng)
                .build()
        // tag must be non-null here, because the !! throws if the fragment was added without one.
        mapPresenter = TripOverviewMapPresenter(
            childFragmentManager,
            tag!!,
            mapContainer,
            vehicleId,
            this,
            false,
            mapConfiguration
        )
        // Must run before the lifecycle calls below forward onStart, onResume and the rest to the
        // presenter.
        mapPresenter.onCreate()

        refreshLayout = root.findViewById(R.id.refresh_layout)
        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout)

        tripDataContainer = root.findViewById(R.id.container_trip_data)
        bizDetails = root.findViewById(R.id.view_biz_details)
        dateTextView = root.findViewById(R.id.txt_date)
        startTimeTextView = root.findViewById(R.id.txt_starting_time)
        startAddressTextView = root.findViewById(R.id.txt_starting_address)
        endTimeTextView = root.findViewById(R.id.txt_destination_time)
        endAddressTextView = root.findViewById(R.id.txt_destination_address)

        distanceContainer = root.findViewById(R.id.item_stats_distance)
        distanceTextView = distanceContainer.findViewById(R.id.txt_title)
        distanceUnitTextView = distanceContainer.findViewById(R.id.txt_subtitle)

        durationContainer = root.findViewById(R.id.item_stats_duration)
        durationTextView = durationContainer.findViewById(R.id.txt_title)
        durationUnitTextView = durationContainer.findViewById(R.id.txt_subtitle)

        efficiencyContainer = root.findViewById(R.id.item_stats_efficiency)
        // Hidden up front when fuel efficiency is off; updateEfficiency checks the same flag again
        // for each trip.
        efficiencyContainer.visibility = if (context?.isFuelEfficiencyEnabled == true) View.VISIBLE else View.GONE
        efficiencyTextView = efficiencyContainer.findViewById(R.id.txt_title)
        efficiencyLabelTextView = efficiencyContainer.findViewById(R.id.txt_subtitle)
        efficiencyLabelTextView.text =
            getString(R.string.vehicle_trip_details_driving_efficiency_label)

        maxSpeedContainer = root.findViewById(R.id.item_stats_max_speed)
        maxSpeedContainer.visibility = if (context?.showAverageSpeedOnTripDetails() == true) View.VISIBLE else View.GONE
        maxSpeedTextView = maxSpeedContainer.findViewById(R.id.txt_title)
        maxSpeedLabelTextView = maxSpeedContainer.findViewById(R.id.txt_subtitle)
        maxSpeedLabelTextView.text = getString(R.string.vehicle_trip_details_max_speed_label)

        avgSpeedContainer = root.findViewById(R.id.item_stats_avg_speed)
        avgSpeedContainer.visibility = if (context?.showAverageSpeedOnTripDetails() == true) View.GONE else View.VISIBLE
        avgSpeedTextView = avgSpeedContainer.findViewById(R.id.txt_title)
        avgSpeedLabelTextView = avgSpeedContainer.findViewById(R.id.txt_subtitle)
        avgSpeedLabelTextView.text = getString(R.string.vehicle_trip_details_driving_avg_speed_label)

        eventsContainer = root.findViewById(R.id.container_trip_events)
        eventsRecyclerView = root.findViewById(R.id.events_recycler_view)
        // With no context the RecyclerView gets no layout manager, divider or adapter, so events
        // cannot appear.
        context?.let {
            eventsRecyclerView.layoutManager = LinearLayoutManager(it)
            eventsRecyclerView.addItemDecoration(DividerItemDecoration(it))
            eventsRecyclerView.adapter = eventListAdapter
            eventListAdapter.setOnTimelineClickListener(this)
        }

        val tripBehaviorView = root.findViewById<TextView>(R.id.txt_behavior)
        tripBehaviorView.setOnClickListener(this)

        // Called each time the view is created, with the activity's fragment manager, which may be
        // null.
        val appRaterDialogHelper = AppRaterDialogHelper()
        appRaterDialogHelper.tripDetailView(root.context, activity?.supportFragmentManager)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Also after a restore: initLoader hands the kept loader to this fragment's new callbacks.
        context?.let {
            loaderManager.initLoader(
                LOADER_ID_ASSET_DEVICE_MAP,
                Bundle.EMPTY,
                AssetDeviceMapLoaderCallbacks(it, this)
            )
        }
    }

    /**
     * Looks up the asset for this fragment's vehicleId and passes the same map and first-load flag
     * on to the map presenter.
     */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        asset = assetDeviceMap?.getAsset(vehicleId)
        mapPresenter.onAssetDeviceMapLoaded(assetDeviceMap, isFirstLoad)
    }

    override fun getBackTappedEvent(): Event? {
        return Event.CAR_TIMELINE_TRIP_DETAIL_BACK_TAPPED
    }

    /**
     * Each lifecycle callback from here to onDestroyView calls super first and then the matching
     * mapPresenter method, so the map follows the fragment's lifecycle.
     */
    override fun onStart() {
        super.onStart()
        mapPresenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapPresenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapPresenter.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapPresenter.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapPresenter.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapPresenter.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapPresenter.onDestroyView()
    }

    /**
     * Only the behavior text is handled here. A tap before the trip has loaded does nothing.
     * Otherwise the map is hidden before the activity switches to the behavior view.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.txt_behavior -> {
                if (trip != null) {
                    mapPresenter.hideMap()
                    trackEvent(Event.CAR_TIMELINE_TRIP_DETAIL_DRIVING_BEHAVIOR_TAPPED)
                    (activity as? TripDetailsActivity)?.onTripBehavior()
                }
            }
            else -> super.onClick(view)
        }
    }

    /**
     * Does nothing once detached. If the asset map hasn't loaded yet, the vehicle is null and the
     * name comes from normalizeVehicleName's handling of null. Items with no detail intent are
     * ignored.
     */
    override fun onItemClicked(timelineItem: TimelineItem) {
        val context = context ?: return

        val vehicle = asset?.vehicle?.vehicle
        val name = VehicleUtils.normalizeVehicleName(context, vehicle)
        val intent = timelineItem.getDetailViewIntent(context, vehicleId, name)
        if (intent != null) {
            startActivity(intent)
        }
    }

    /**
     * Order: the base class handles the trip first, then the text, the stats and the map are
     * filled. The events loader starts last because it needs the end timestamp.
     */
    override fun onTripLoaded(trip: Trip, isFirstLoad: Boolean) {
        super.onTripLoaded(trip, isFirstLoad)
        setTripLocation(trip)
        setTripMetrics(trip)
        mapPresenter.setTrip(trip)

        // A trip with no end timestamp loads no events.
        val endTimestamp = trip.endTimestamp ?: return
        // initLoader reuses an existing loader with the same ID and only swaps in the new
        // callbacks. A later trip load therefore keeps the first time range instead of starting a
        // new query.
        context?.let {
            val args = Bundle.EMPTY
            val loaderCallbacks =
                CarTimelineLoaderCallbacks.newInstance(
                    it,
                    vehicleId,
                    trip.startTimestamp,
                    endTimestamp,
                    this
                )

            loaderManager.initLoader(
                LOADER_ID_TRIP_EVENTS,
                args,
                loaderCallbacks
            )
        }
    }

    /**
     * timeline is non-nullable, so the let block always runs. An empty first load asks the API for
     * events. An empty later load leaves the list and its visibility unchanged.
     */
    override fun onLocationsLoaded(
        vehicleId: String,
        startTimestamp: Long,
        endTimestamp: Long,
        timeline: List<TimelineItem>,
        isFirstLoad: Boolean
    ) {
        timeline?.let {
            if (it.isEmpty() && isFirstLoad) {
                syncData(REQUEST_CODE_API_GET_TRIP_EVENTS)
            } else if (it.isNotEmpty()) {
                // Drops trip start and end markers and the oil, air filter, battery, tire pressure
                // and DTC types. For example, [TRIP_STARTED, DTC, some other event] leaves just
                // the other event.
                val filteredItems = it.filterNot { item ->
                    when (item.type) {
                        TimelineType.TRIP_STARTED,
                        TimelineType.TRIP_COMPLETED,
                        TimelineType.OIL_LEVEL,
                        TimelineType.OIL_PRESSURE,
                        TimelineType.AIR_FILTER_PREDICTION,
                        TimelineType.BATTERY_PREDICTION,
                        TimelineType.TIRE_PRESSURE,
                        TimelineType.DTC -> {
                            true
                        }
                        else -> {
                            false
                        }
                    }
                }
                // If every item was filtered out, the events section is hidden, so the list never
                // shows empty.
                if (filteredItems.isNotEmpty()) {
                    eventsContainer.visibility = View.VISIBLE
                    eventListAdapter.setTimeline(filteredItems)
                } else {
                    eventsContainer.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Handles only the trip-events request. It needs both the app and a loaded trip, and returns
     * silently if either is missing. It asks for up to 300 timeline records keyed by the trip's
     * end timestamp. GetCarTimelineCallback is wrapped in GetCarTimelineDataPersistingCallback
     * with vehicleId and app, and this fragment is the listener. restV3 must be non-null, or the
     * !! throws.
     */
    override fun syncData(requestCode: Int) {
        if (requestCode == REQUEST_CODE_API_GET_TRIP_EVENTS) {
            val app = getApp() ?: return
            trip?.let {
                get<MojioClient>().restV3!!.getTimeline(
                    vehicleId,
                    TimeUtils.convertMillisToTimestamp(it.endTimestamp),
                    TRIP_RECORDS_IN_API_PAGE
                )
                    .enqueue(
                        GetCarTimelineDataPersistingCallback(
                            vehicleId,
                            app,
                            GetCarTimelineCallback(this, requestCode, false)
                        )
                    )
            }
        } else {
            super.syncData(requestCode)
        }
    }

    /**
     * Success and error both stop the pull-to-refresh spinner; neither changes the trip views
     * here.
     */
    override fun onApiGetTripSuccess(trip: Trip?) {
        refreshLayout.isRefreshing = false
    }

    override fun onApiGetTripError(call: Call<Trip>?, response: Response<Trip>?) {
        refreshLayout.isRefreshing = false
    }

    /**
     * This only hides the events section when the result is null or empty; a non-empty result
     * changes nothing in this method.
     */
    override fun onApiGetTimelineSuccess(timeline: List<TimelineItem>?) {
        if (timeline.isNullOrEmpty()) {
            eventsContainer.visibility = View.GONE
        }
    }

    /**
     * API errors for the timeline are ignored, so the events section keeps its current state.
     */
    override fun onApiGetTimelineError(
        call: Call<DataResponse<TimelineItem>>?,
        response: Response<DataResponse<TimelineItem>>?
    ) {
    }

    /**
     * A map tap goes to the hosting activity only when it is a TripDetailsActivity.
     */
    override fun onMapClicked() {
        (activity as? TripDetailsActivity)?.onTripMap()
    }

    /**
     * The map is hidden before the base class decides whether the back press is consumed.
     */
    override fun onBackPressed(): Boolean {
        mapPresenter.hideMap()
        return super.onBackPressed()
    }

    override fun triggerBusinessExpenses(isOnResume: Boolean) {
        super.triggerBusinessExpenses(isOnResume)
    }

    /**
     * The end time shows only when the trip has an end timestamp and completed is true; otherwise
     * only the start time is shown and the end time view is cleared and hidden. Dates are compared
     * by dayOfYear. For example, 23:50 on day 100 to 00:20 on day 101 shows both times with dates,
     * while 08:00 to 09:00 on one day shows times only.
     */
    private fun setTripLocation(trip: Trip) {
        dateTextView.text = ContentUtils.formatTripDate(root.context, trip.startTimestamp)
        if (trip.endTimestamp != null && SanityUtils.isTrue(trip.completed)) {
            val jodaTimeStart = DateTime(trip.startTimestamp)
            val jodaTimeEnd = DateTime(trip.endTimestamp)
            if (jodaTimeStart.dayOfYear == jodaTimeEnd.dayOfYear) {
                startTimeTextView.text = DateUtils.formatDateTime(
                    root.context,
                    trip.startTimestamp,
                    TIME_FORMATTER
                )
                endTimeTextView.text = DateUtils.formatDateTime(
                    root.context,
                    trip.endTimestamp,
                    TIME_FORMATTER
                )
            } else {
                startTimeTextView.text = DateUtils.formatDateTime(
                    root.context,
                    trip.startTimestamp,
                    TIME_DATE_FORMATTER
                )
                endTimeTextView.text = DateUtils.formatDateTime(
                    root.context,
                    trip.endTimestamp,
                    TIME_DATE_FORMATTER
                )
            }
            endTimeTextView.visibility = View.VISIBLE
        } else {
            startTimeTextView.text = DateUtils.formatDateTime(
                root.context,
                trip.startTimestamp,
                TIME_FORMATTER
            )
            endTimeTextView.text = ""
            endTimeTextView.visibility = View.GONE
        }
        // Address fallback order: the formatted address, then LocationUtils.formatAddress when it
        // is null, then the unknown-address string when the result is empty. A non-null but empty
        // formatted address goes straight to the unknown-address string.
        var startAddress = trip.startLocation?.address?.formattedAddress
        if (startAddress == null) {
            startAddress = LocationUtils.formatAddress(trip.startLocation)
        }
        if (TextUtils.isEmpty(startAddress)) {
            startAddress = root.context.getString(R.string.vehicle_trip_details_unknown_address)
        }
        startAddressTextView.text = startAddress

        var endAddress = trip.endLocation?.address?.formattedAddress
        if (endAddress == null) {
            endAddress = LocationUtils.formatAddress(trip.endLocation)
        }
        if (TextUtils.isEmpty(endAddress)) {
            endAddress = root.context.getString(R.string.vehicle_trip_details_unknown_address)
        }
        endAddressTextView.text = endAddress
    }

    /**
     * Each update either fills its stat tile or hides it; only distance sets its container back to
     * visible.
     */
    private fun setTripMetrics(trip: Trip) {
        updateDistance(trip)
        updateDuration(trip)
        updateAvgSpeed(trip)
        updateMaxSpeed(trip)
        updateEfficiency(trip)
    }

    /**
     * A converted distance of exactly 0 hides the tile. Otherwise the value is rounded to three
     * significant digits through roundForSignificance(distance, 3). Miles use the short miles
     * string and other units the label resource from ContentUtils.getLabel. The space in the
     * format lets adjustUnitTextSize shrink the unit.
     */
    private fun updateDistance(trip: Trip) {
        val unitManager = get<UnitConversionManager>()
        val distance = trip.getConvertedDistance(unitManager)
        if (distance == 0f) {
            distanceContainer.visibility = View.GONE
        } else {
            distanceContainer.visibility = View.VISIBLE
            val rounded = ContentUtils.roundForSignificance(distance, 3)
            val unit = resources.getString(if (unitManager.distanceUnit == DistanceUnit.MILES) R.string.miles_short else ContentUtils.getLabel(unitManager.distanceUnit))
            val distanceWithUnit =
                resources.getString(R.string.vehicle_trip_details_distance_format, rounded, unit)
            distanceTextView.text = adjustUnitTextSize(distanceWithUnit)
            distanceUnitTextView.text =
                resources.getString(R.string.vehicle_trip_details_distance_label)
        }
    }

    /**
     * A null or zero duration hides the tile and returns. Duration.toPeriod fills only hours,
     * minutes and seconds, so hours can exceed 24.
     */
    private fun updateDuration(trip: Trip) {
        val duration = trip.duration

        if (duration == null || duration == 0L) {
            durationContainer.visibility = View.GONE
            return
        }

        val jodaDuration = org.joda.time.Duration(duration)
        val period = jodaDuration.toPeriod();

        val hour = period.hours.toLong()
        val minute = period.minutes.toLong()
        val second = period.seconds.toLong()

        var durationText: String
        val durationUnit: String
        // With hours present, seconds are dropped. For example, 3,900,000 ms is 1 h 5 min and
        // formats as hour 1, minute 5.
        if (hour > 0) {
            durationText =
                getString(R.string.vehicle_trip_details_hour_min_format, hour, minute)
            durationUnit = getString(R.string.hour)
        } else {
            // Fractional minutes: 3,570,000 ms is 59 min 30 s, or 59.5, which rounds to 60 and is
            // shown as 1 h 0 min. 125,000 ms is 2 min 5 s, about 2.08, shown as 2 min. Below one
            // whole minute the seconds branch runs, so 59 s shows as 59 sec even though 0.98 would
            // round to 1.
            val actualDurationMinute = minute + second / 60f
            // handle 59.5 && 59.9 which will give you 60 after rounding off
            if (Math.round(actualDurationMinute) == 60) {
                durationText = getString(R.string.vehicle_trip_details_hour_min_format, 1, 0)
                durationUnit = getString(R.string.hour)
            } else if (minute > 0) {
                durationText = getString(
                    R.string.vehicle_trip_details_min_format,
                    Math.round(actualDurationMinute).toLong()
                )
                durationUnit = getString(R.string.minute)
            } else {
                durationText = getString(R.string.vehicle_trip_details_sec_format, second)
                durationUnit = getString(R.string.second)
            }
        }
        // The value and unit are joined by the duration format, whose space marks where
        // adjustUnitTextSize starts shrinking.
        durationText =
            getString(R.string.vehicle_trip_details_duration_format, durationText, durationUnit)
        durationTextView.text = adjustUnitTextSize(durationText)
        durationUnitTextView.text = getString(R.string.vehicle_trip_details_duration_label)
    }

    /**
     * Hidden when the flag is false or maxSpeed is null. With no context the check is not false,
     * so the speed is still formatted. The speed is converted to the user's unit and rounded to a
     * whole number.
     */
    private fun updateMaxSpeed(trip: Trip) {
        val unitManager = get<UnitConversionManager>()
        if ((context?.showAverageSpeedOnTripDetails() == false) || SanityUtils.isNull(trip.maxSpeed)) {
            maxSpeedContainer.visibility = View.GONE
        } else {
            val text = getString(
                R.string.vehicle_trip_details_speed_format, Math.round(
                    unitManager.convert(trip.maxSpeed)
                ).toString(), getString(ContentUtils.getLabel(unitManager.speedUnit))
            )
            maxSpeedTextView.text = adjustUnitTextSize(text)
        }
    }

    /**
     * Hidden when the flag is true, which is when max speed is shown instead, or when the
     * converted average is 0. Otherwise it is rounded to a whole number with the speed unit label.
     */
    private fun updateAvgSpeed(trip: Trip) {
        val unitManager = get<UnitConversionManager>()
        val avgSpeed = trip.getAverageSpeed(unitManager)
        if ((context?.showAverageSpeedOnTripDetails() == true) || avgSpeed == 0f) {
            avgSpeedContainer.visibility = View.GONE
        } else {
            val text = getString(
                R.string.vehicle_trip_details_speed_format, Math.round(
                    avgSpeed
                ).toString(), getString(ContentUtils.getLabel(unitManager.speedUnit))
            )
            avgSpeedTextView.text = adjustUnitTextSize(text)
        }
    }

    /**
     * Hidden when the feature is off or fuelEfficiency is null. MPG is shown with 0 decimals and
     * any other unit with 1, so 7.46 becomes "7.5". The default locale sets the decimal separator.
     */
    private fun updateEfficiency(trip: Trip) {
        val unitManager = get<UnitConversionManager>()
        if ((context?.isFuelEfficiencyEnabled == false) || SanityUtils.isNull(trip.fuelEfficiency)) {
            efficiencyContainer.visibility = View.GONE
        } else {
            val fuelEfficiencyUnit = unitManager.fuelEfficiencyUnit
            val decimalPlaces =
                if (fuelEfficiencyUnit == FuelEfficiencyUnit.MPG) 0 else 1
            val t =
                getString(
                    R.string.vehicle_trip_details_efficiency_format,
                    String.format(
                        Locale.getDefault(),
                        "%." + decimalPlaces + "f",
                        unitManager.convert(trip.fuelEfficiency)
                    ),
                    getString(ContentUtils.getLabel(fuelEfficiencyUnit))
                )
            efficiencyTextView.text = adjustUnitTextSize(t)
        }
    }

    /**
     * Shrinks everything from the first space to the end to 80% size, so in "12.3 km" only " km"
     * is smaller. The text must contain a space: otherwise indexOf gives -1 and setSpan throws
     * IndexOutOfBoundsException.
     */
    private fun adjustUnitTextSize(text: String): SpannableString {
        val unitText = SpannableString(text)
        unitText.setSpan(RelativeSizeSpan(0.8f), unitText.indexOf(" "), unitText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return unitText
    }
}
