/*
 * Fills a trip detail screen: start and end times and addresses, driver and average scores with
 * harsh-event counts, and distance, duration, average and top speed, fuel efficiency and RPM,
 * above a map that can grow to fill the screen. The base class delivers the trip through
 * onTripLoaded. When both scores exist the trip goes to TripScoringViewModel, whose
 * RenderInfractions event hands the trip and speeding violations to the map presenter; otherwise
 * the trip goes to the presenter directly. The presenter is built in onViewCreated, and each later
 * lifecycle callback forwards to it. isMapExtended is the one flag that expandMap and minimizeMap
 * check before changing the layout.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.java.sdk.model.enums.FuelEfficiencyUnit
import io.moj.java.sdk.model.enums.SpeedUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.shared.AppRaterDialogHelper
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.ui.widget.GaugeView
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.corneringCount
import io.moj.mobile.android.motion.util.harshBrakesCount
import io.moj.mobile.android.motion.util.rapidAccelsCount
import io.moj.mobile.android.motion.util.getAverageSpeed
import io.moj.mobile.android.motion.util.getConvertedDistance
import io.moj.mobile.android.motion.util.extension.observeEvents
import io.moj.mobile.module.utility.android.validation.SanityUtils

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.fragment_trip_details.*

import org.joda.time.DateTime
import org.joda.time.Duration
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Acts as the map presenter's listener, so taps on the map come back through onMapClicked.
 */
class TripDetailFragment : TripDetailsBaseFragment(), TripOverviewMapPresenter.Listener {

    companion object {

        val TAG: String = TripDetailFragment::class.java.simpleName

        /**
         * Time only; used when a finished trip starts and ends on the same day of the year.
         */
        private const val TIME_FORMATTER = DateUtils.FORMAT_SHOW_TIME
        /**
         * Adds the date for finished trips whose start and end fall on different days of the year.
         */
        private const val TIME_DATE_FORMATTER =
            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE
        // Trips longer than this (in seconds) are shown as hours and minutes
        private const val SECONDS_BREAKDOWN_VALUE = 5458

        /**
         * Guideline positions as fractions of the layout: 1f moves the guideline to the bottom
         * edge for the expanded map, and .7f moves it to 70% for the default view.
         */
        private const val FULL_MAP_PERCENTAGE = 1f
        private const val MINIMIZED_MAP_PERCENTAGE = .7f

        private fun newArgument(vehicleId: String, tripId: String) =
            TripDetailsBaseFragment.newArgument(vehicleId, tripId)

        /**
         * The base class helper packs both ids into the arguments; the vehicleId passed to the map
         * presenter and view model comes back from those arguments.
         */
        fun newInstance(vehicleId: String, tripId: String) =
            TripDetailFragment().apply {
                arguments = newArgument(vehicleId, tripId)
            }
    }

    private val unitConversionManager: UnitConversionManager by inject()

    private val googleApiHelper: GoogleApiClientHelper by inject()

    /**
     * Koin scopes this view model to the fragment, so its events are observed for this screen
     * only.
     */
    private val viewModel: TripScoringViewModel by viewModel()

    /**
     * Assigned in onViewCreated; any lifecycle forward before that point would throw because the
     * property is still uninitialised.
     */
    private lateinit var mapPresenter: TripOverviewMapPresenter

    /**
     * False means the default layout, with the details group visible and the map at its default
     * height.
     */
    private var isMapExtended: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_trip_details, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // RenderInfractions is the only event handled; it arrives only after onTripLoaded has
        // called viewModel.initialize.
        observeEvents(viewModel.eventsLiveData) { event ->
            when (event) {
                is TripScoringViewModel.Event.RenderInfractions -> renderMapWithInfractions(event)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppRaterDialogHelper().tripDetailView(requireContext(), requireActivity().supportFragmentManager)

        ivMinimizeMap.setOnClickListener { minimizeMap() }

        // Fades out the "touch map to pan" hint after a delay
        runnable = Runnable {
            // The view or its context can be gone by the time the delayed runnable fires, so both
            // are checked first.
            if (tvTouchMapToPan != null && tvTouchMapToPan.context != null) {
                val hideAnimation = AnimationUtils.loadAnimation(tvTouchMapToPan.context, R.anim.fade_out)
                if (hideAnimation != null) {
                    tvTouchMapToPan.animation = hideAnimation
                    tvTouchMapToPan.animate()
                    // Visibility is set to GONE right after the fade starts, so the hint does not
                    // stay visible once the animation ends.
                    tvTouchMapToPan?.visibility = View.GONE
                }
            }
        }

        // The delay comes from an integer resource; if the context is already null the fallback is
        // 5000 ms.
        tvTouchMapToPan.postDelayed(runnable,
                context?.resources?.getInteger(R.integer.trip_details_touch_button_autohide_delay)?.toLong()
                        ?: 5_000L
        )

        tvTouchMapToPan.setOnClickListener {
            expandMap()
        }

        val mapConfiguration = MapConfiguration.Builder()
                .initialCamera(googleApiHelper.getLastUserLatLng())
                .build()

        // tag!! requires the fragment to have been added with a tag, or this line throws.
        mapPresenter = TripOverviewMapPresenter(
                childFragmentManager,
                tag!!,
                container_map,
                vehicleId,
                this,
                false,
                mapConfiguration
        )
        mapPresenter.onCreate()
    }

    /**
     * Labels and metrics are filled first, and the map is handed the trip last, either directly or
     * through the view model.
     */
    override fun onTripLoaded(trip: Trip, isFirstLoad: Boolean) {
        super.onTripLoaded(trip, isFirstLoad)
        // endTimestamp goes into a non-null Long parameter, so a trip with no end timestamp sets
        // no subtitle, and setTripLocation handles that case.
        trip.endTimestamp?.let { setActivitySubtitle(it) }
        setTripLocation(trip)
        setTripMetrics(trip)
        // Uses the same test as setTripMetrics, so the scoring views and the infraction map always
        // follow the same path.
        if (isDriverScoringAvailable(trip)) {
            viewModel.initialize(trip, vehicleId)
        } else {
            mapPresenter.setTrip(trip)
        }
    }

    /**
     * Runs once the view model has finished scoring, so on the scoring path the map receives the
     * trip only here.
     */
    private fun renderMapWithInfractions(event: TripScoringViewModel.Event.RenderInfractions) {
        mapPresenter.setTrip(event.trip)
        igInfractions
                .apply { setMinOverSpeedLimitValue(ContentUtils.roundForSignificance(event.minutesOverSpeedLimit, 2)) }
        mapPresenter.renderSpeedingViolations(event.speedingViolations, unitConversionManager)
    }

    private fun setActivitySubtitle(endTimestamp: Long) {
        // The cast requires the host activity to be a TripDetailsActivity; any other host throws
        // ClassCastException.
        val subtitle = getString(R.string.trip_details_scoring_label, ContentUtils.formatTripDate(requireContext(), endTimestamp))
        (requireActivity() as TripDetailsActivity).updateToolbarSubtitle(subtitle)
    }

    /**
     * Created in onViewCreated and removed in onPause, so the pending fade does not run after the
     * fragment is paused.
     */
    private lateinit var runnable: Runnable

    override fun getBackTappedEvent(): Event = Event.CAR_TIMELINE_TRIP_DETAIL_BACK_TAPPED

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
        tvTouchMapToPan.removeCallbacks(runnable)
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

    override fun onBackPressed(): Boolean {
        // The map is hidden before the base class handles back navigation.
        mapPresenter.hideMap()
        return super.onBackPressed()
    }

    private fun setTripLocation(trip: Trip) {
        // Both times are shown only for completed trips that have an end timestamp.
        if (trip.endTimestamp != null && SanityUtils.isTrue(trip.completed)) {
            val startTimeTrip = DateTime(trip.startTimestamp)
            val endTimeTrip = DateTime(trip.endTimestamp)

            // For example, a trip from 23:40 to 00:20 the next day has two different day-of-year
            // values, so both labels include the date.
            if (startTimeTrip.dayOfYear == endTimeTrip.dayOfYear) {
                tvStartingTime.text = DateUtils.formatDateTime(requireContext(), trip.startTimestamp!!, TIME_FORMATTER)
                tvEndTime.text = DateUtils.formatDateTime(requireContext(), trip.endTimestamp!!, TIME_FORMATTER)
            } else {
                tvStartingTime.text = DateUtils.formatDateTime(requireContext(), trip.startTimestamp!!, TIME_DATE_FORMATTER)
                tvEndTime.text = DateUtils.formatDateTime(requireContext(), trip.endTimestamp!!, TIME_DATE_FORMATTER)
            }
        } else {
            // Incomplete trips show only the start time and hide the end label; a null
            // startTimestamp throws here.
            tvStartingTime.text = DateUtils.formatDateTime(requireContext(), trip.startTimestamp!!, TIME_FORMATTER)
            tvEndTime.text = ""
            tvEndTime.visibility = View.GONE
        }

        // A missing location, address or formatted address leaves the label empty.
        val startAddress = trip.startLocation?.address?.formattedAddress
        tvStartingAddress.text = startAddress ?: ""

        val endAddress = trip.endLocation?.address?.formattedAddress
        tvEndAddress.text = endAddress ?: ""
    }

    private fun setTripMetrics(trip: Trip) {
        if (isDriverScoringAvailable(trip)) {
            driverScoreGroup.visibility = View.VISIBLE
            val driverScore = trip.driverScore
            if (driverScore != null) {
                // Scores are fractions that are scaled and truncated, so 0.876 shows as 87. The
                // trip score goes into the third gauge argument and the average score into the
                // fourth.
                GaugeView.setupGaugeViewForTripDetails(requireContext(), dvDriverScore, (driverScore * 100).toInt(), null)
                tvDriverScoreValue.text = (driverScore * 100).toInt().toString()
            }
            val currentAverageScore = trip.averageDriverScore
            if (currentAverageScore != null) {
                GaugeView.setupGaugeViewForTripDetails(requireContext(), dvDriverAverageScore, null, (currentAverageScore * 100).toInt())
                tvDriverAverageScoreValue.text = (currentAverageScore * 100).toInt().toString()
            }
            igInfractions
                    .apply { setRapidAccellsValue(trip.harshEvents.rapidAccelsCount) }

            igInfractions
                    .apply { setHarshBrakesValue(trip.harshEvents.harshBrakesCount) }

            igInfractions
                    .apply { setCorneringValue(trip.harshEvents.corneringCount) }

            igInfractions
                    .apply {
                        // Selecting an infraction type highlights its markers and then opens the
                        // map at full size.
                        setOnInfractionsSelectedListener {
                            mapPresenter.highLightMarkerGroup(it)
                            expandMap()
                        }
                    }
            igInfractions
                    .apply {
                        // Unselecting clears every selection and highlight, then returns the map
                        // to its default size.
                        setOnInfractionsUnSelectedListener {
                            it.unSelectedAll()
                            mapPresenter.unHighLightAll()
                            minimizeMap()
                        }
                    }
        } else {
            driverScoreGroup.visibility = View.GONE
        }
        updateDistance(trip)
        updateDuration(trip)
        updateAvgSpeed(trip)
        updateEfficiency(trip)
        updateMaxSpeed(trip)
        updateRpm(trip)
    }

    /**
     * Both scores must be present; a trip with only one of them skips the scoring views and the
     * view model.
     */
    private fun isDriverScoringAvailable(trip: Trip) =
            trip.driverScore != null && trip.averageDriverScore != null

    private fun updateRpm(trip: Trip) {
        tvMaxRpmValue.text = ContentUtils.roundForSignificance(trip.maxRPM.value, 1)
    }

    /**
     * Does nothing unless the map is expanded. It restores the 70% guideline, the default height,
     * the details group and the pan hint.
     */
    private fun minimizeMap() {
        if (isMapExtended) {
            moveGuideline(MINIMIZED_MAP_PERCENTAGE)

            container_map.let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.height = resources.getDimensionPixelSize(R.dimen.trip_details_map_default_height)
                it.layoutParams = params
            }
            tripDetailsGroup.visibility = View.VISIBLE
            ivMinimizeMap.visibility = View.INVISIBLE
            tvTouchMapToPan.visibility = View.VISIBLE

            isMapExtended = false
            // Clears highlights and turns off dragging, so the map in the small view no longer
            // pans.
            mapPresenter.unHighLightAll()
            mapPresenter.disableDragging()
        }
    }

    /**
     * Does nothing if the map is already expanded, so repeated taps or selections do not reapply
     * the layout.
     */
    private fun expandMap() {
        if (!isMapExtended) {
            tripDetailsGroup.visibility = View.GONE
            moveGuideline(FULL_MAP_PERCENTAGE)
            container_map.let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.height = resources.getDimensionPixelSize(R.dimen.trip_details_map_extended_height)
                it.layoutParams = params
            }

            ivMinimizeMap.visibility = View.VISIBLE
            tvTouchMapToPan.visibility = View.GONE

            isMapExtended = true
            // Panning is allowed only while the map is expanded.
            mapPresenter.enableDragging()
        }
    }

    private fun moveGuideline(valuePercentage: Float) {
        val params = guideLine.layoutParams as ConstraintLayout.LayoutParams
        params.guidePercent = valuePercentage
        guideLine.layoutParams = params
    }

    /**
     * Resolved once on first use and then cached, so the view must exist the first time the
     * guideline is moved.
     */
    private val guideLine by lazy { view?.findViewById<View>(R.id.guideline) as Guideline }

    /**
     * Any map tap clears infraction selections before expanding the map.
     */
    override fun onMapClicked() {
        igInfractions.unSelectedAll()
        expandMap()
    }

    private fun updateDistance(trip: Trip) {

        // The distance is converted to the user's unit and rounded by roundForSignificance with 3;
        // the unit label is lowercased.
        val distance = ContentUtils.roundForSignificance(trip.getConvertedDistance(unitConversionManager), 3)
        val unit = if (unitConversionManager.distanceUnit == DistanceUnit.MILES) resources.getString(R.string.miles).toLowerCase() else resources.getString(R.string.km).toLowerCase()
        tvDistanceValue.text = distance
        tvDistanceLabel.text = resources.getString(R.string.vehicle_trip_details_distance_label) + " (" + unit + ")"
    }

    private fun updateDuration(trip: Trip) {
        val duration = trip.duration
        // Joda fills only the hour, minute and second fields here, so hours can pass 24 for very
        // long trips.
        val period = Duration(duration).toPeriod()
        val hours: Long = period.hours.toLong()
        val secs = period.toStandardSeconds()

        // For example, 2h 5m 30s is 7530 seconds, which is above the limit, so the value is
        // formatted from hours 2 and minutes 5.
        if (secs.seconds > SECONDS_BREAKDOWN_VALUE) {
            val minutes = period.minutes
            tvDurationValue.text = getString(R.string.vehicle_trip_details_hour_min_format, hours, minutes)
            val mins = getString(R.string.trip_details_hour_minute_label)
            getString(R.string.trip_details_hour_minute_label)
            tvDurationLabel.text = getString(R.string.vehicle_trip_details_duration_label) + " (" + mins + ")"
        } else {
            // For example, 1h 30m 40s is 5440 seconds: minutes become 30 + 60 = 90, and 90 + 40/60
            // = 90.67 rounds to 91.
            val minutes = period.minutes + TimeUnit.HOURS.toMinutes(hours)
            val seconds = period.seconds.toLong()
            // A trip with zero whole minutes shows 0, even if it lasted 59 seconds.
            val min = if (minutes > 0) (minutes + (seconds / 60.0f)).roundToInt().toLong() else 0L
            tvDurationValue.text = min.toString()
            val mins = getString(R.string.minute)
            tvDurationLabel.text = getString(R.string.vehicle_trip_details_duration_label) + " (" + mins + ")"
        }
    }

    private fun updateEfficiency(trip: Trip) {
        val deviceUnit = unitConversionManager.fuelEfficiencyUnit
        // MPG has no decimals and other units have one, so 31.6 MPG shows as 32 and 7.46 shows as
        // 7.5.
        val decimalPlace = if (deviceUnit == FuelEfficiencyUnit.MPG) 0 else 1
        tvEfficiencyValue.text = String.format(Locale.getDefault(), "%." + decimalPlace + "f", unitConversionManager.convert(trip.fuelEfficiency))
        tvEfficiencyLabel.text = getString(R.string.trip_details_label_format, getString(R.string.vehicle_trip_details_driving_efficiency_label), getString(ContentUtils.getLabel(deviceUnit)))
    }

    private fun updateAvgSpeed(trip: Trip) {
        // The average speed is already converted to the user's unit and is rounded to a whole
        // number.
        val avgSpeed = trip.getAverageSpeed(unitConversionManager)

        tvAverageSpeedValue.text = avgSpeed.roundToInt().toString()
        val unit = if (unitConversionManager.speedUnit == SpeedUnit.KILOMETERS_PER_HOUR) {
            getString(R.string.kmph)
        } else {
            getString(R.string.mph)
        }
        tvAverageSpeedLabel.text = getString(R.string.driver_scoring_avg_spd) + " (" + unit + ")"
    }

    private fun updateMaxSpeed(trip: Trip) {
        var maxSpeed: Float? = null
        // Converts only when the trip's unit differs from the user's. The distance ratio is enough
        // because both speeds are per hour, so 60 mph becomes about 96.6 km/h and shows as 97.
        if (unitConversionManager.speedUnit != trip.maxSpeed.speedUnit) {

            maxSpeed = when (unitConversionManager.speedUnit) {
                SpeedUnit.KILOMETERS_PER_HOUR -> {
                    DistanceUnit.MILES.convertTo(DistanceUnit.KILOMETERS).convert(trip.maxSpeed.value)
                }
                SpeedUnit.MILES_PER_HOUR -> {
                    DistanceUnit.KILOMETERS.convertTo(DistanceUnit.MILES).convert(trip.maxSpeed.value)
                }
            }
        } else {
            maxSpeed = trip.maxSpeed.value
        }
        val unit = if (unitConversionManager.speedUnit == SpeedUnit.KILOMETERS_PER_HOUR) {
            getString(R.string.kmph)
        } else {
            getString(R.string.mph)
        }
        // Math.round on a Float gives an Int, so the value is shown without decimals.
        tvMaxSpeedValue.text = Math.round(maxSpeed!!).toString()
        tvMaxSpeedLabel.text = getString(R.string.trip_details_label_format, getString(R.string.driver_scoring_max_spd), unit)
    }
}
