/*
 * Shows the driving-behavior stats of one trip: counts of rapid accelerations and harsh brakes,
 * total idle minutes, maximum engine RPM, maximum speed and average speed. onCreateView inflates
 * the layout and binds a container, a value view and a label view for each stat, hiding the RPM
 * and average-speed rows based on context flags. onTripLoaded then fills the value views through
 * four update methods, which hide rows whose data is missing; they all use the lateinit views, so
 * onCreateView must have run first. syncData fetches the trip through the REST API for its own
 * request code. adjustUnitTextSize draws the unit part of values that carry one at a smaller size.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.moj.java.sdk.MojioRestApi
import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.helper.isEngineRPMEnabled
import io.moj.mobile.android.motion.helper.showAverageSpeedOnTripDetails
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.getAverageSpeed
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.getTAG
import io.moj.mobile.module.utility.android.validation.SanityUtils
import io.moj.mobile.module.utility.android.view.SwipeRefreshLayoutUtils

import kotlin.math.roundToLong

import org.koin.android.ext.android.getKoin

/**
 * Displays the driving behavior attributes of a trip.
 */
class TripBehaviorFragment : TripDetailsBaseFragment(), View.OnClickListener {
    /**
     * The inflated layout, which onCreateView returns as the fragment's view.
     */
    private lateinit var root: View

    // Stats
    private lateinit var rapidAccelContainer: View
    /**
     * Each stat row has a container that is hidden when its data is absent, a title view that
     * holds the value, and a subtitle view that holds the label.
     */
    private lateinit var rapidAccelTextView: TextView
    private lateinit var rapidAccelLabelTextView: TextView
    private lateinit var harshBrakeContainer: View
    private lateinit var harshBrakeTextView: TextView
    private lateinit var harshBrakeLabelTextView: TextView
    private lateinit var idleMinutesContainer: View
    private lateinit var idleMinutesTextView: TextView
    private lateinit var idleMinutesLabelTextView: TextView
    private lateinit var maxRpmContainer: View
    private lateinit var maxRpmTextView: TextView
    private lateinit var maxRpmLabelTextView: TextView
    private lateinit var maxSpeedContainer: View
    private lateinit var maxSpeedTextView: TextView
    private lateinit var maxSpeedLabelTextView: TextView
    private lateinit var avgSpeedContainer: View
    private lateinit var avgSpeedTextView: TextView
    private lateinit var avgSpeedLabelTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        root = inflater.inflate(R.layout.fragment_trip_details_behavior, container, false)

        val refreshLayout: SwipeRefreshLayout = root.findViewById(R.id.refresh_layout)
        // The refresh layout is only styled here and is not kept in a field.
        SwipeRefreshLayoutUtils.setColorScheme(refreshLayout)


        // ***** Stats ***** //

        // Rapid acceleration
        rapidAccelContainer = root.findViewById(R.id.item_stats_rapid_accels)
        // Every stat row reuses the txt_title and txt_subtitle ids, so the lookup must go through
        // the row's container; going through root would return the first row's views.
        rapidAccelTextView = rapidAccelContainer.findViewById(R.id.txt_title)
        rapidAccelLabelTextView = rapidAccelContainer.findViewById(R.id.txt_subtitle)
        rapidAccelLabelTextView.text = getString(R.string.vehicle_trip_details_driving_rapid_accels_label)


        // Harsh braking
        harshBrakeContainer = root.findViewById(R.id.item_stats_harsh_brakes)
        harshBrakeTextView = harshBrakeContainer.findViewById(R.id.txt_title)
        harshBrakeLabelTextView = harshBrakeContainer.findViewById(R.id.txt_subtitle)
        harshBrakeLabelTextView.text = getString(R.string.vehicle_trip_details_driving_harsh_brakes_label)

        // Idle
        idleMinutesContainer = root.findViewById(R.id.item_stats_idle)
        idleMinutesTextView = idleMinutesContainer.findViewById(R.id.txt_title)
        // The idle label is not set here; updateTripEvents sets it together with the value.
        idleMinutesLabelTextView = idleMinutesContainer.findViewById(R.id.txt_subtitle)

        // Max RPM
        maxRpmContainer = root.findViewById(R.id.item_stats_engine_speed)
        // When there is no context, the comparison is null == true, which is false, so the row is
        // hidden. updateMaxRpm can hide this container but never shows it again.
        maxRpmContainer.visibility = if (context?.let { it.isEngineRPMEnabled } == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        maxRpmTextView = maxRpmContainer.findViewById(R.id.txt_title)
        maxRpmLabelTextView = maxRpmContainer.findViewById(R.id.txt_subtitle)
        maxRpmLabelTextView.text = getString(R.string.vehicle_trip_details_driving_stats_max_rpm)

        // Max Speed
        maxSpeedContainer = root.findViewById(R.id.item_stats_max_speed)
        maxSpeedTextView = maxSpeedContainer.findViewById(R.id.txt_title)
        maxSpeedLabelTextView = maxSpeedContainer.findViewById(R.id.txt_subtitle)
        maxSpeedLabelTextView.text = getString(R.string.vehicle_trip_details_max_speed_label)

        avgSpeedContainer = root.findViewById(R.id.item_stats_avg_speed)
        // This works like the RPM flag: with no context the row is hidden, and updateAvgSpeed can
        // only hide it further.
        avgSpeedContainer.visibility = if (context?.let { it.showAverageSpeedOnTripDetails() } == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        avgSpeedTextView = avgSpeedContainer.findViewById(R.id.txt_title)
        avgSpeedLabelTextView = avgSpeedContainer.findViewById(R.id.txt_subtitle)
        avgSpeedLabelTextView.text = getString(R.string.vehicle_trip_details_driving_avg_speed_label)

        // ***** /Stats ***** //

        root.findViewById<TextView>(R.id.txt_overview).setOnClickListener(this)


        return root
    }

    override fun onClick(view: View) {
        // Only the overview text is handled here. Any other view id goes to the base class.
        if (view.id == R.id.txt_overview) {
            // The event is tracked even when the host is not a TripDetailsActivity; in that case
            // the safe cast makes the navigation call a no-op.
            trackEvent(Event.CAR_TIMELINE_TRIP_DETAIL_TRIP_OVERVIEW_TAPPED)
            (activity as? TripDetailsActivity)?.onTripOverview()
        } else {
            super.onClick(view)
        }
    }

    override fun getBackTappedEvent(): Event {
        return Event.CAR_TIMELINE_TRIP_DETAIL_BACK_TAPPED
    }

    override fun onTripLoaded(trip: Trip, isFirstLoad: Boolean) {
        super.onTripLoaded(trip, isFirstLoad)

        // Each update writes only its own row, so the order of these calls does not matter.
        updateTripEvents(trip)
        updateMaxRpm(trip)
        updateMaxSpeed(trip)
        updateAvgSpeed(trip)
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            // Request code 0 triggers the trip fetch. No request is sent when getApp returns null.
            REQUEST_CODE_API_TRIP -> {
                val app = getApp()
                if (app != null) {
                    val api: MojioRestApi = getKoin().get()
                    api.getVehicleTrip(vehicleId, tripId).enqueue(DataPersistingCallback(app, getTAG(), "GetVehicleTrip"))
                }
            }
            else -> super.syncData(requestCode)
        }
    }

    private fun updateMaxRpm(trip: Trip?) {

        //Checking the boolean for whether to show the Maximum Engine Speed on the Trip Details screen.
        if ((context?.getBoolean(R.bool.show_trip_max_engine_speed) == false) || (trip == null) || SanityUtils.isMeasurementNull(trip.maxRPM)) {
            maxRpmContainer.visibility = View.GONE
            return
        }

        // The code prefers baseValue and falls back to value. Math.round turns, for example,
        // 4321.6 into 4322.
        val rpmBaseValue = (trip.maxRPM.baseValue ?: trip.maxRPM.value)!!
        val roundedRpmValue = Math.round(rpmBaseValue)

        val unitConversionManager = getKoin().get<UnitConversionManager>()
        val maxRpmLabel = getString(R.string.vehicle_trip_details_rpm_format, roundedRpmValue.toString(), unitConversionManager.rpmUnitName)
        maxRpmTextView.text = adjustUnitTextSize(maxRpmLabel)
        // Only the title view is made visible. The container keeps the visibility set in
        // onCreateView.
        maxRpmTextView.visibility = View.VISIBLE
    }

    private fun updateMaxSpeed(trip: Trip) {

        val unitConversionManager = getKoin().get<UnitConversionManager>()
        // A missing maximum speed hides the row. Otherwise the speed is converted to the user's
        // unit, rounded, and formatted with that unit's label.
        if (SanityUtils.isNull(trip.maxSpeed)) {
            maxSpeedContainer.visibility = View.GONE
        } else {
            val maxSpeed = trip.maxSpeed
            maxSpeedTextView.text = adjustUnitTextSize(
                getString(
                    R.string.vehicle_trip_details_speed_format,
                    Math.round(unitConversionManager.convert(maxSpeed)).toString(),
                    getString(ContentUtils.getLabel(unitConversionManager.speedUnit))
                )
            )
        }
    }

    /**
     * Shows the average speed of the trip.
     */
    private fun updateAvgSpeed(trip: Trip) {
        val unitConversionManager = getKoin().get<UnitConversionManager>()
        // getAverageSpeed returns the speed already converted by the manager. A result of exactly
        // 0f is treated below as no data.
        val avgConvertedSpeed = getAverageSpeed(trip, unitConversionManager)

        //Checking the boolean for whether to show the Average Speed on the Trip Details screen.
        if ((context?.let { it.showAverageSpeedOnTripDetails() } == false) || (avgConvertedSpeed == 0f)) {
            avgSpeedContainer.visibility = View.GONE
            return
        }

        // Math.round on a float rounds half up, so 47.5 becomes 48.
        val roundedAvgConvertedSpeed = Math.round(avgConvertedSpeed)

        val avgSpeedText = getString(R.string.vehicle_trip_details_speed_format, roundedAvgConvertedSpeed.toString(), getString(ContentUtils.getLabel(unitConversionManager.speedUnit)))
        avgSpeedTextView.text = adjustUnitTextSize(avgSpeedText)
    }

    /**
     * Returns a string where the metric is the usual size and the unit is smaller.
     *
     * @param metricWithUnit Metric then space then unit.
     * @return Metric text with a smaller unit.
     */
    private fun adjustUnitTextSize(metricWithUnit: String): SpannableString {
        val metricText = SpannableString(metricWithUnit)
        // The text must contain a space. The span runs from the first space to the end, so for
        // "3200 RPM" indexes 4 to 8, the " RPM" part, are drawn at 80% size.
        metricText.setSpan(
            RelativeSizeSpan(0.8f),
            metricText.indexOf(" "),
            metricText.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return metricText
    }

    private fun updateTripEvents(trip: Trip) {
        // A null count is shown as 0.
        rapidAccelTextView.text = (trip.harshAcclCount ?: 0).toString()
        harshBrakeTextView.text = (trip.harshDecelCount ?: 0).toString()

        // Set up idle minutes (durations are summed in milliseconds)
        var idleDuration = 0L
        trip.idleEvents.forEach {
            // Each event's duration is rounded before it is added, and a null duration adds
            // nothing.
            idleDuration += it.idleState.duration.baseValue?.roundToLong() ?: 0
        }
        // The period is converted to whole minutes, which are shown in the text below.
        val idleDurationTime = org.joda.time.Duration(idleDuration).toPeriod().toStandardMinutes()

        // For a total of 135,000 ms the period is 2 min 15 s, so the text shows 2 followed by the
        // minute string; leftover seconds are dropped.
        idleMinutesTextView.text =
            "${idleDurationTime.minutes} ${getString(R.string.minute)}"
        idleMinutesLabelTextView.text =
            getString(R.string.vehicle_trip_details_driving_idling_label)
    }

    companion object {
        /**
         * This is the fragment's simple class name, which can be used as a tag.
         */
        val TAG: String = TripBehaviorFragment::class.java.simpleName

        /**
         * syncData matches this code to the trip fetch and passes every other code to the base
         * class.
         */
        private const val REQUEST_CODE_API_TRIP = 0

        private fun newArgument(vehicleId: String, tripId: String): Bundle {
            return TripDetailsBaseFragment.newArgument(vehicleId, tripId)
        }

        /**
         * The vehicle and trip ids go into the arguments bundle, which Android restores when it
         * recreates the fragment.
         */
        fun newInstance(vehicleId: String, tripId: String): TripBehaviorFragment {
            return TripBehaviorFragment().apply {
                arguments = newArgument(vehicleId, tripId)
            }
        }
    }
}
