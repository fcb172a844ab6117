/*
 * The vehicle arrives from a loader started in onActivityCreated. The statistics arrive from one
 * network request started on the first onResume. Each result is kept in a field and handed to the
 * presenter if a view exists. onCreateView replays both fields into a fresh presenter, so a result
 * that lands while the view is gone still shows later. The two rows send the user either to
 * GasStationsActivity or to the settings activity's low fuel screen. Without a vehicle id in the
 * arguments, nothing loads and row taps do nothing.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.model.VehicleStatistics
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.util.VehicleUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference

/**
 * The fuel of a vehicle: the gauge with its level, the fuel the server estimates is left in the
 * tank, and rows to find gas stations near the vehicle and to set the low fuel alert.
 */
class SettingsFuelFragment : SettingsFragment(), VehicleLoaderCallbacks.Listener, View.OnClickListener {

    /** No fixed title: onVehicleLoaded sets the vehicle's name. */
    override val titleResId: Int
        get() = 0

    /**
     * Null when the arguments lack it. Each lifecycle step and onClick returns early in that case.
     */
    private var vehicleId: String? = null
    private var vehicle: Vehicle? = null
    private var statistics: VehicleStatistics? = null
    /**
     * Not reset when the view is destroyed, so coming back to this instance does not ask again. It
     * is not saved in state, so a newly created fragment instance asks once more.
     */
    private var statisticsRequested = false

    /**
     * Lives only as long as the view. It is null between onDestroyView and the next onCreateView,
     * which is why every call through it is null-safe.
     */
    private var presenter: CarStatusCurrentFuelPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vehicleId = arguments?.getString(ARG_VEHICLE_ID)
        subtitle = getString(R.string.vehicle_overview_dashboard_item_fuel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_fuel, container, false)
        // The presenter draws into the current-fuel container and takes its UnitConversionManager
        // from Koin.
        presenter = CarStatusCurrentFuelPresenter(view.findViewById(R.id.container_current_fuel), get<UnitConversionManager>())

        // Both rows use this fragment as their click listener, and onClick tells them apart by
        // view id.
        initRow(view.findViewById(R.id.container_find_gas), R.string.car_status_fuel_find_gas, R.string.car_status_fuel_find_gas_info)
        initRow(view.findViewById(R.id.container_low_fuel_alert), R.string.car_status_fuel_low_fuel_alert, R.string.car_status_fuel_low_fuel_alert_info)

        // Replays results that arrived before this view existed.
        vehicle?.let { presenter?.setVehicle(it) }
        statistics?.let { presenter?.setStatistics(it) }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Nothing is loaded without a vehicle id.
        val id = vehicleId ?: return
        // After a configuration change, initLoader reuses the loader with this id and delivers its
        // last result again instead of starting over.
        loaderManager.initLoader(
            LOADER_ID_VEHICLE, VehicleLoaderCallbacks.newArguments(id),
            VehicleLoaderCallbacks.newInstance(requireContext(), this)
        )
    }

    override fun onResume() {
        super.onResume()
        val id = vehicleId ?: return
        if (!statisticsRequested) {
            // The flag is set before the call, so if motionApi is null nothing is sent and this
            // instance does not try again.
            statisticsRequested = true
            get<MojioClient>().motionApi?.getVehicleStatistics(id)?.enqueue(StatisticsCallback(this))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter = null
    }

    override fun onVehicleLoaded(vehicle: Vehicle?) {
        this.vehicle = vehicle
        // The title becomes null when the loader delivers no vehicle.
        title = vehicle?.let { VehicleUtils.normalizeVehicleName(requireContext(), it) }
        // A null vehicle is passed on too, so the presenter receives every load result.
        presenter?.setVehicle(vehicle)
    }

    override fun onClick(v: View) {
        val id = vehicleId ?: return
        when (v.id) {
            R.id.container_find_gas -> {
                val context = requireContext()
                // Each coordinate the vehicle lacks falls back to 0.0 on its own.
                val location = Location("").apply {
                    latitude = vehicle?.location?.lat ?: 0.0
                    longitude = vehicle?.location?.lng ?: 0.0
                }
                // The vehicle may still be null here and is passed as it stands to
                // normalizeVehicleName.
                startActivity(GasStationsActivity.newIntent(context, id, VehicleUtils.normalizeVehicleName(context, vehicle), location))
            }
            R.id.container_low_fuel_alert -> settingsActivity.onVehicleLowFuelNotificationSelected(id)
        }
    }

    /**
     * A successful response with no body arrives here as null and is passed on as null.
     */
    private fun onStatisticsLoaded(statistics: VehicleStatistics?) {
        this.statistics = statistics
        presenter?.setStatistics(statistics)
    }

    /**
     * Both rows share one row layout, so the same txt_title and txt_subtitle ids are found inside
     * each container.
     */
    private fun initRow(row: View, titleRes: Int, subtitleRes: Int) {
        row.findViewById<TextView>(R.id.txt_title).setText(titleRes)
        row.findViewById<TextView>(R.id.txt_subtitle).setText(subtitleRes)
        row.setOnClickListener(this)
    }

    /**
     * Holds the fragment weakly; without statistics the estimate row stays hidden.
     */
    private class StatisticsCallback(parent: SettingsFuelFragment) :
        LoggingCallback<VehicleStatistics>(parent.context, SettingsFuelFragment::class.java.simpleName) {

        /**
         * The weak reference lets the fragment be collected while the request is in flight. If it
         * has been collected, the result is dropped.
         */
        private val parentRef = WeakReference(parent)

        override fun onCallbackResponse(call: Call<VehicleStatistics>, response: Response<VehicleStatistics>) {
            // A response that is not successful leaves statistics unchanged.
            if (response.isSuccessful) parentRef.get()?.onStatisticsLoaded(response.body())
        }

        /**
         * A failure leaves statistics unset. Since statisticsRequested stays true, this instance
         * does not retry.
         */
        override fun onCallbackFailure(call: Call<VehicleStatistics>, t: Throwable) {
        }
    }

    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val LOADER_ID_VEHICLE = 0

        /**
         * A null id is stored as it is, and the fragment then loads nothing.
         */
        fun newArguments(vehicleId: String?): Bundle = Bundle().apply {
            putString(ARG_VEHICLE_ID, vehicleId)
        }
    }
}
