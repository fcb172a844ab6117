/*
 * Shows a fuel landing screen for one vehicle. It loads the vehicle whose id comes from the
 * fragment arguments, sets the title, and tints a fuel icon by the vehicle's fuel risk. When
 * UserTicket holds a non-empty value, it asks the OPIS API for unleaded stations near the vehicle,
 * or near the user when the vehicle has no location. OpisGasStationsCallback reports the result
 * back to fill in the count, time, distance and price range. The "show me" button relies on the
 * vehicle field set by the loader, so it shows an error dialog until a vehicle with a location has
 * arrived.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.OpisGasStationsCallback
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.model.opis.UserTicket
import io.moj.mobile.android.motion.data.model.values.getColorFuelGaugeAttrRes
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

class GasStationLandingFragment : BaseFragment(), View.OnClickListener,
    VehicleLoaderCallbacks.Listener, OpisGasStationsCallback.Listener {

    /**
     * Set only in onVehicleLoaded; it stays null until the loader delivers, and navigation treats
     * null as "location unknown".
     */
    private var vehicle: Vehicle? = null
    /**
     * Read from the arguments in onCreate; if the fragment was built without newArguments, it is
     * null and onResume starts no loader.
     */
    private var vehicleId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vehicleId = arguments?.getString(VEHICLE_ID)
    }

    override fun onResume() {
        super.onResume()
        context?.also { context ->
            vehicleId?.also { vehicleId ->
                val loaderManager = loaderManager
                val bundle = VehicleLoaderCallbacks.newArguments(vehicleId = vehicleId)
                // With a fixed loader id, initLoader reuses an existing loader on later resumes
                // instead of creating a second one, and attaches the new callbacks to it.
                loaderManager.initLoader(
                    LOADER_ID_VEHICLE,
                    bundle,
                    VehicleLoaderCallbacks.newInstance(context, this)
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_opis_landing, container, false)

        val btnShowMe = view.findViewById<View>(R.id.btn_show_me)
        // This fragment is the click listener, and onClick only reacts to this button's id.
        btnShowMe.setOnClickListener(this)
        return view
    }

    fun getFragmentLayout(): Int {
        return R.layout.fragment_opis_landing
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_show_me -> {
                navigateToGasStationsScreen()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result carrying the location-disabled request code opens system location
        // settings; every other result is ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_CODE_LOCATION_DISABLED -> {
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onVehicleLoaded(vehicle: Vehicle?) {
        this.vehicle = vehicle
        // The cast throws if the host is not a LandingActivity, and context!! throws if the
        // fragment is detached when the loader delivers.
        val activity = activity as LandingActivity
        activity.setTitle(VehicleUtils.normalizeVehicleName(context!!, vehicle))

        val iconTintColor: Int? = context?.resolveColorAttr(
            getColorFuelGaugeAttrRes(
                vehicle?.fuelLevel?.riskSeverity
            )
        )
        requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_overview_fuel)
        // iconTintColor is null only when context is null, and then this !! throws.
        requireView().findViewById<ImageView>(R.id.icon).setColorFilter(iconTintColor!!)

        // The station search runs only when the ticket value is present and non-empty; otherwise
        // the labels keep their layout text.
        UserTicket.value?.takeIf {
            it.isNotEmpty()
        }?.also {
            val lastUserLocation = get<GoogleApiClientHelper>().lastUserLocation

            // If there is no last user location, the location-disabled dialog is shown even when
            // the vehicle's own location is known.
            lastUserLocation?.let { userLocation ->
                this.vehicle?.location?.let {
                    // Coordinates pass through Float before becoming strings, so about seven
                    // significant digits survive; 49.2827291 loses its trailing digits. The
                    // vehicle's coordinates fill both the search point and the myLoc pair.
                    get<MojioClient>().opisApi!!.getByLatLongSortByProductWithDistance(
                        lat = it.lat.toFloat().toString(),
                        lng = it.lng.toFloat().toString(),
                        product = GasStationsFilter.Unleaded.name,
                        myLocLat = it.lat.toFloat().toString(),
                        myLocLng = it.lng.toFloat().toString()
                    )
                        .enqueue(
                            OpisGasStationsCallback(
                                listener = this,
                                requestCode = REQUEST_CODE_API_OPIS_GAS_STATIONS_FOR_LOW_FUEL
                            )
                        )
                } ?: context?.let { context ->
                    // Vehicle location unknown: search around the user's own location instead
                    dialogHelper?.showErrorMessageDialog(
                        context,
                        R.string.dialog_title_network_error,
                        R.string.sos_error_vehicle_location_unknown,
                        true
                    )
                    // Here the user's Double coordinates are sent at full precision. The error
                    // dialog is shown first, and the search still runs; a null opisApi silently
                    // skips the request.
                    get<MojioClient>().opisApi?.getByLatLongSortByProduct(
                        lat = userLocation.latitude.toString(),
                        lng = userLocation.longitude.toString(),
                        product = GasStationsFilter.Unleaded.name
                    )?.enqueue(
                        OpisGasStationsCallback(
                            listener = this,
                            requestCode = REQUEST_CODE_API_OPIS_GAS_STATIONS_FOR_LOW_FUEL
                        )
                    )
                }
            } ?: showLocationDisabledDialog()
        }
    }

    /**
     * Both a missing vehicle and a vehicle without a location end in the same "vehicle location
     * unknown" dialog.
     */
    private fun navigateToGasStationsScreen() {
        vehicle?.also { vehicle ->
            vehicle.location?.also { location ->
                val loc = Location("")
                // The Float round trip trims precision in the same way as the search request, so
                // the passed Location matches those rounded coordinates.
                loc.latitude = location.lat.toFloat().toDouble()
                loc.longitude = location.lng.toFloat().toDouble()
                requireContext().also { context ->
                    startActivity(
                        GasStationsActivity.newIntent(
                            context,
                            vehicleId = vehicleId ?: "",
                            vehicleName = VehicleUtils.normalizeVehicleName(context, this.vehicle),
                            location = loc
                        )
                    )
                }
            } ?: run {
                dialogHelper?.showErrorMessageDialog(
                    requireContext(),
                    R.string.dialog_title_network_error,
                    R.string.sos_error_vehicle_location_unknown,
                    true
                )
            }
        } ?: run {
            dialogHelper?.showErrorMessageDialog(
                requireContext(),
                R.string.dialog_title_network_error,
                R.string.sos_error_vehicle_location_unknown,
                true
            )
        }
    }

    /**
     * Asks the user to enable location services; the positive button leads to the location settings.
     */
    private fun showLocationDisabledDialog() {
        val locationsEnabledDialog = AlertDialogFragment.newInstance(
            R.string.reservation_navigation_location_disabled_title,
            getString(
                R.string.gas_stations_navigation_location_disabled_message,
                getString(R.string.app_name)
            ),
            getString(R.string.reservation_navigation_location_disabled_go_to_settings),
            null,
            getString(R.string.later),
            true
        )
        // The target fragment and request code route the dialog's result to onActivityResult
        // above.
        locationsEnabledDialog.setTargetFragment(this, REQUEST_CODE_LOCATION_DISABLED)
        // If the fragment manager is null because the fragment is detached, no dialog is shown.
        fragmentManager?.apply {
            locationsEnabledDialog.show(
                this,
                TAG_LOCATIONS_DISABLED_DIALOG
            )
        }
    }


    override fun onOpisGasStationsSuccess(gasStations: List<GasStation>) {
        requireView().findViewById<TextView>(R.id.today)
            ?.run {
                // The 12-hour pattern with a marker formats 14:05 as "02:05 PM", following the
                // default locale's AM/PM text.
                text = getString(R.string.landing_low_fuel_today,
                    SimpleDateFormat("hh:mm a").format(Date()).toString()
                )
            }

        requireView().findViewById<TextView>(R.id.gasStationsNumbersDesc)?.run {
            // The count is written even when the list is empty, so zero stations shows as 0.
            setText(getString(R.string.landing_low_fuel_message, gasStations.size))
        }

        if (gasStations.isNotEmpty()) {
            // The pattern has no required integer digit, and RoundingMode.DOWN truncates: 3.4789
            // becomes "3.47", and 0.5 becomes ".50".
            val twoDecimalFormat = DecimalFormat(".00")
            twoDecimalFormat.roundingMode = RoundingMode.DOWN
            requireView().findViewById<TextView>(R.id.milesRange)?.run {
                text = getFormattedDistance(twoDecimalFormat)
            }
            requireView().findViewById<TextView>(R.id.priceRange)?.run {
                // The range ends are the first and last list entries, so it reads low to high only
                // if the list arrives ordered by price. For example, 3.459 and 3.899 give "3.45 -
                // 3.89" followed by the label.
                text = twoDecimalFormat.format(gasStations[0].unleadedPrice) + " - " + twoDecimalFormat.format(gasStations[gasStations.size - 1].unleadedPrice) + " " + getString(R.string.landing_low_fuel_price_range)
            }
        } else {
            // With no stations, only the icon is hidden; the distance and price labels keep their
            // previous text.
            requireView().findViewById<ImageView>(R.id.icon)?.run {
                visibility = View.INVISIBLE
            }
        }
    }

    private fun getFormattedDistance(df: DecimalFormat): String {
        // A fixed value of 5 goes through the MILES converter, and the unit label comes separately
        // from the current distanceUnit setting.
        val milesConverterResult = get<UnitConversionManager>().getConverter(DistanceUnit.MILES).convert(5f)
        val unit = getString(
            if (get<UnitConversionManager>().distanceUnit == DistanceUnit.MILES) R.string.mi else R.string.km
        )
        // Returns an empty string when the fragment has no context.
        return context?.getString(R.string.landing_low_fuel_range, df.format(milesConverterResult), unit) ?: ""
    }

    override fun onOpisGasStationsError(
        call: Call<String>?,
        response: Response<String>?
    ) {
        // Any failure shows the same generic network error, whatever the call and response were,
        // and nothing is shown when the fragment is detached.
        context?.also { context ->
            dialogHelper?.showErrorMessageDialog(
                context,
                R.string.dialog_title_network_error,
                R.string.error_network,
                true
            )
        }
    }


    companion object {
        private const val TAG_LOCATIONS_DISABLED_DIALOG =
            "TAG_LOCATIONS_DISABLED_DIALOG"
        private const val VEHICLE_ID = "VEHICLE_ID"
        private const val LOADER_ID_VEHICLE = 0
        /**
         * This shares the value 0 with LOADER_ID_VEHICLE, which is harmless because loader ids and
         * request codes are separate namespaces.
         */
        private const val REQUEST_CODE_LOCATION_DISABLED = 0
        /**
         * Passed to the callback with each search; the success and error handlers here do not read
         * it.
         */
        private const val REQUEST_CODE_API_OPIS_GAS_STATIONS_FOR_LOW_FUEL = 1

        /**
         * The vehicle id travels in the arguments Bundle, so it is still available in onCreate
         * after the fragment is recreated.
         */
        fun newInstance(vehicleId: String) =
            GasStationLandingFragment().apply {
                arguments = newArguments(vehicleId)
            }

        fun newArguments(vehicleId: String): Bundle {
            val args = Bundle()
            args.putString(VEHICLE_ID, vehicleId)
            return args
        }
    }
}
