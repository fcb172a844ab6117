/*
 * Shows one vehicle's battery from two sources that can answer in either order: the vehicle comes
 * through a loader started in onActivityCreated, and the daily voltage aggregates through one
 * network request sent at the first onResume. Each answer is kept in a field of the fragment, and
 * the chart is drawn only once the view, the vehicle and the aggregates are all present. Whichever
 * answer arrives last triggers the drawing. A recreated view is drawn again from the kept fields
 * without fetching again. The request's callback holds the fragment weakly and hands its result to
 * onAggregatesLoaded.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.battery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.model.VehicleAggregate
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.validation.SanityUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The battery of a vehicle: its current voltage and state, and the chart of its daily voltage over
 * the last two weeks with the low-battery line (lower for ZTE devices, see isZte).
 */
class CarStatusBatteryDetailFragment : SettingsFragment(), VehicleLoaderCallbacks.Listener {

    /** No fixed title: onVehicleLoaded sets the vehicle's name. */
    override val titleResId: Int
        get() = 0

    private lateinit var vehicleId: String
    private var isZte: Boolean = false
    private var vehicle: Vehicle? = null

    /** Null until the server has answered. */
    private var aggregates: List<VehicleAggregate>? = null
    /**
     * Makes this fragment instance send the request only once; later resumes and recreated views
     * reuse the kept aggregates.
     */
    private var aggregatesRequested = false

    /**
     * Set to null in onDestroyView, so showAggregates draws nothing while there is no view.
     */
    private var chartPresenter: CarStatusBatteryChartPresenter? = null
    private lateinit var currentTextView: TextView
    private lateinit var statusTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // The arguments must come from newArguments; without a vehicle id the !! throws.
        vehicleId = args.getString(ARG_VEHICLE_ID)!!
        isZte = args.getBoolean(ARG_IS_ZTE)
        subtitle = getString(R.string.vehicle_overview_dashboard_item_battery)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_car_status_battery_detail, container, false)
        currentTextView = view.findViewById(R.id.txt_battery_current)
        statusTextView = view.findViewById(R.id.txt_battery_status)
        // Built again for each new view; it takes isZte, which onCreate has already read.
        chartPresenter = CarStatusBatteryChartPresenter(
            view.findViewById(R.id.container_battery_chart), get<UnitConversionManager>(), isZte
        )
        // A recreated view shows what was already fetched.
        aggregates?.let { showAggregates(it) }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The vehicle arrives in onVehicleLoaded; initLoader reuses an existing loader with this
        // id instead of starting a new one.
        loaderManager.initLoader(
            LOADER_ID_VEHICLE, VehicleLoaderCallbacks.newArguments(vehicleId),
            VehicleLoaderCallbacks.newInstance(requireContext(), this)
        )
    }

    override fun onResume() {
        super.onResume()
        if (!aggregatesRequested) {
            aggregatesRequested = true
            // Asks for one day more than MINUS_DAYS_FROM_NOW, e.g. 15 days when that is 14. If
            // motionApi is null, nothing is sent, the flag stays set, and aggregates stays null.
            get<MojioClient>().motionApi
                ?.getBatteryVoltageAggregates(vehicleId, CarStatusBatteryChartPresenter.MINUS_DAYS_FROM_NOW + 1)
                ?.enqueue(AggregatesCallback(this))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        chartPresenter = null
    }

    override fun onVehicleLoaded(vehicle: Vehicle?) {
        this.vehicle = vehicle
        title = vehicle?.let { VehicleUtils.normalizeVehicleName(requireContext(), it) }
        showCurrentBattery(vehicle)
        // Draws the chart if the aggregates came first; if they come later, onAggregatesLoaded
        // draws it.
        aggregates?.let { showAggregates(it) }
    }

    private fun showCurrentBattery(vehicle: Vehicle?) {
        val battery = vehicle?.battery
        // Uses baseValue before value; e.g. 12.64 is shown as "12.6", with the default locale's
        // decimal sign.
        val volts = battery?.baseValue ?: battery?.value
        currentTextView.text = volts?.let {
            getString(R.string.car_status_battery_current_format, String.format(Locale.getDefault(), "%.1f", it))
        } ?: ""
        statusTextView.setText(
            when {
                // The checks run in order: a missing reading beats disconnected, which beats
                // severity. A connected battery whose severity is neither HIGH, MEDIUM nor LOW
                // counts as good.
                battery == null || volts == null -> R.string.car_status_battery_status_unknown
                !SanityUtils.isTrue(battery.connected) -> R.string.car_status_battery_status_disconnected
                battery.riskSeverity == RiskSeverity.HIGH -> R.string.car_status_battery_status_critical
                battery.riskSeverity == RiskSeverity.LOW || battery.riskSeverity == RiskSeverity.MEDIUM ->
                    R.string.car_status_battery_status_low
                else -> R.string.car_status_battery_status_good
            }
        )
    }

    private fun onAggregatesLoaded(aggregates: List<VehicleAggregate>?) {
        // A failed request or an empty body becomes an empty list, so the chart shows its empty
        // state. The non-null value also marks the answer as received.
        this.aggregates = aggregates ?: emptyList()
        // The chart reads the vehicle's battery; onVehicleLoaded shows them if it comes later.
        if (view != null && vehicle != null) showAggregates(this.aggregates!!)
    }

    private fun showAggregates(aggregates: List<VehicleAggregate>) {
        // With no view there is no chart, and nothing is drawn; onCreateView draws from the kept
        // aggregates later.
        val presenter = chartPresenter ?: return
        if (aggregates.isEmpty()) {
            presenter.showEmptyChart()
            presenter.setEmptyMessage()
        } else {
            presenter.resetEmptyMessage()
            // Sorted oldest to newest by endDate; an entry without endDate counts as 0 and comes
            // first.
            presenter.setBatteryData(aggregates.sortedBy { it.endDate ?: 0L }, vehicle)
        }
    }

    /**
     * Holds the fragment weakly; an error shows the empty chart.
     */
    private class AggregatesCallback(parent: CarStatusBatteryDetailFragment) :
        LoggingCallback<List<VehicleAggregate>>(parent.context, CarStatusBatteryDetailFragment::class.java.simpleName) {

        /**
         * A pending request does not keep a finished fragment alive; once the fragment is
         * collected, the answer is dropped.
         */
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<List<VehicleAggregate>>, response: Response<List<VehicleAggregate>>) {
            // A response that is not successful counts the same as a failure: null, which ends in
            // the empty chart.
            parentRef.get()?.onAggregatesLoaded(if (response.isSuccessful) response.body() else null)
        }

        override fun onCallbackFailure(call: Call<List<VehicleAggregate>>, t: Throwable) {
            parentRef.get()?.onAggregatesLoaded(null)
        }
    }

    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_IS_ZTE = "ARG_IS_ZTE"
        private const val LOADER_ID_VEHICLE = 0

        /**
         * @param isZte the vehicle's device is a ZTE (Wi-Fi) device, whose low-battery line is
         * higher
         */
        fun newArguments(vehicleId: String, isZte: Boolean): Bundle = Bundle().apply {
            putString(ARG_VEHICLE_ID, vehicleId)
            putBoolean(ARG_IS_ZTE, isZte)
        }
    }
}
