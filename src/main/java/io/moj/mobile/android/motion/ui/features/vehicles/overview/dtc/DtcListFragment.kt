/*
 * Lists a vehicle's diagnostic trouble codes and lets the user open a detail screen for one code
 * or toggle whether it is ignored. onCreate reads the vehicle id from the arguments, and
 * onCreateView builds the adapter and the empty-state view. onResume starts a vehicle loader with
 * this fragment as its listener, and onVehicleLoaded fills the adapter. An ignore tap marks the
 * code as updating in the adapter and sends a status update through the REST client. A weakly held
 * callback then either refreshes the vehicle or clears that updating mark.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.dtc

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.segment.analytics.Properties
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.values.DiagnosticCode
import io.moj.java.sdk.model.values.DtcStatusUpdate
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.settings.notifications.details.NotificationDetailActivity
import io.moj.mobile.android.motion.util.ErrorUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.module.utility.android.extension.resolveColorId
import io.moj.mobile.module.utility.android.extension.TAG
import io.moj.mobile.module.utility.android.validation.SanityUtils
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response
import java.lang.ref.WeakReference
import java.net.HttpURLConnection

class DtcListFragment : SettingsFragment(), DtcCarStatusAdapter.OnItemClickListener,
        VehicleLoaderCallbacks.Listener {
    /**
     * Set in onCreateView and read by onVehicleLoaded, the click handlers and
     * PutDtcStatusCallback, so none of these may run before the view is created.
     */
    private lateinit var adapter: DtcCarStatusAdapter
    private lateinit var emptyContainer: View

    /**
     * Stays null when the fragment has no ARG_VEHICLE_ID argument; in that case onResume never
     * starts the loader.
     */
    private var vehicleId: String? = null
    /**
     * Only the first non-null loaded vehicle is stored, and later loads do not replace it, so
     * onItemClicked takes the id and name from that first vehicle while the list shows the latest
     * codes.
     */
    private var vehicle: Vehicle? = null

    /**
     * The title is assigned at runtime from the vehicle name in onVehicleLoaded.
     */
    override val titleResId: Int
        get() = 0
    override fun getBackTappedEvent(): Event =
        Event.CAR_OVERVIEW_DTC_BACK_TAPPED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments bundle, vehicleId keeps its null default.
        arguments?.run {
            vehicleId = getString(ARG_VEHICLE_ID)
        }

        setSubtitle(getString(R.string.vehicle_overview_dtc_screen_subtitle))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_car_status_list, container, false)
        view.backgroundTintList = ColorStateList.valueOf(view.context.resolveColorId(android.R.color.white))
        val recycler: RecyclerView = view.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        emptyContainer = view.findViewById(R.id.container_empty)
        val tvEmptyDescription: TextView = emptyContainer.findViewById(R.id.txt_empty_description)
        tvEmptyDescription.setText(R.string.vehicle_overview_empty_dtc_description)
        adapter = DtcCarStatusAdapter(this)
        recycler.adapter = adapter
        // Without this call, onCreateOptionsMenu is not invoked and the help item does not appear.
        setHasOptionsMenu(true)
        return view
    }

    override fun onResume() {
        super.onResume()
        val context: Context? = context
        // The loader starts only while the fragment is attached and the id is known. initLoader
        // reuses an existing loader with the same id, so repeated resumes do not start a new load.
        if (context != null && vehicleId != null) {
            loaderManager.initLoader(LOADER_ID_VEHICLE, VehicleLoaderCallbacks.newArguments(vehicleId!!),
                    VehicleLoaderCallbacks.newInstance(context, this))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_dtc_list, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the help item is handled here; every other item falls through to the superclass.
        return if (item.itemId == R.id.help_menu_item) {
            settingsActivity.onDtcHelpSelected()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onVehicleLoaded(vehicle: Vehicle?) {
        if (this.vehicle == null) {
            this.vehicle = vehicle
        }

        // The title becomes null when the loader delivers no vehicle.
        title = (vehicle?.let { VehicleUtils.normalizeVehicleName(requireContext(), it) })
        // A null vehicle or a null code collection both produce an empty list, so the adapter is
        // always given a list.
        val codes = if (vehicle?.diagnosticCodes != null) vehicle.diagnosticCodes.asList() else emptyList()

        // The adapter receives its own copy, so later changes to the vehicle's codes do not reach
        // the list.
        adapter.setItems(ArrayList(codes!!))
        // The empty-state message shows exactly when there are no codes to list.
        emptyContainer.visibility = if (codes.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The screen is chosen by checking whether the code text contains certain localized strings,
     * in this order: oil level, oil pressure, air filter, battery, the four tire-pressure strings,
     * then a generic DTC screen. The first match wins, so a code containing both the oil level and
     * battery strings opens the oil level screen. A missing timestamp is passed as 0L.
     */
    override fun onItemClicked(position: Int) {
        trackEvent(Event.CAR_OVERVIEW_DTC_DTC_DETAIL_TAPPED)
        val dtc: DiagnosticCode? = adapter.getDtcItem(position)
        val context: Context? = context
        // Validate not null before launching activity
        if (context != null && vehicle != null && dtc != null) {
            val vehicleName: String = VehicleUtils.normalizeVehicleName(context, vehicle!!)
            if (dtc.code.contains(context.getString(R.string.vehicle_timeline_type_oil_level))) {
                startActivity(NotificationDetailActivity.newIntentForOilEvent(context, vehicle!!.id, getString(
                        R.string.settings_notifications_oil_level_alert), vehicleName,
                        dtc.timestamp?.let { TimeUtils.convertTimestampToMillis(it) } ?: 0L,
                        dtc.instructions, false))
            } else if (dtc.code.contains(context.getString(R.string.vehicle_timeline_type_oil_pressure))) {
                startActivity(NotificationDetailActivity.newIntentForOilEvent(context, vehicle!!.id, getString(
                        R.string.settings_notifications_oil_pressure_alert), vehicleName,
                        dtc.timestamp?.let { TimeUtils.convertTimestampToMillis(it) } ?: 0L,
                        dtc.instructions, false))
            } else if (dtc.code.contains(context.getString(R.string.card_air_title))) {
                startActivity(NotificationDetailActivity.newIntentForAirFilterPrediction(context, vehicle!!.id,
                        null, vehicleName, dtc.timestamp?.let { TimeUtils.convertTimestampToMillis(it) } ?: 0L,
                        false))
            }
            else if (dtc.code.contains(context.getString(R.string.card_battery_title))) {
                startActivity(NotificationDetailActivity.newIntentForBatteryPrediction(context, vehicle!!.id,
                        null, vehicleName, dtc.timestamp?.let { TimeUtils.convertTimestampToMillis(it) } ?: 0L,
                        false))
            } else if (dtc.code.contains(context.getString(R.string.vehicle_dtc_tire_pressure_low)) ||
                dtc.code.contains(context.getString(R.string.vehicle_dtc_tire_pressure_very_low)) ||
                dtc.code.contains(context.getString(R.string.vehicle_dtc_tire_pressure_sensor_error)) ||
                dtc.code.contains(context.getString(R.string.vehicle_dtc_tire_pressure_issue))) {
                // Tire-pressure taps record an extra analytics event with the vehicle id and the
                // raw code before the detail screen opens.
                val properties = Properties()
                properties.putValue(Event.PROPERTIES_VEHICLE_ID, vehicle?.id)
                properties.putValue(Event.PROPERTIES_TIRE_PRESSURE_STATUS_CODE, dtc.code)
                trackEvent(Event.ALERTS_TIRE_PRESSURE_TAPPED, properties)
                startActivity(NotificationDetailActivity.newIntentForTirePressureEvent(context, vehicle!!.id, getString(
                        R.string.settings_notifications_tire_pressure_alert), vehicleName,
                        dtc.timestamp?.let { TimeUtils.convertTimestampToMillis(it) } ?: 0L,
                        getString(R.string.settings_notifications_tire_pressure_alert), false))
            } else {
                // The fallback screen receives the code, severity and description directly from
                // the DTC.
                startActivity(NotificationDetailActivity.newIntentForDtc(context, vehicle!!.id, getString(
                        R.string.notification_details_dtc_screen_title), vehicleName,
                        dtc.timestamp?.let { TimeUtils.convertTimestampToMillis(it) } ?: 0L,
                        dtc.code, dtc.severity, dtc.description, null, null, null, false))
            }
        }
    }

    /**
     * A null item at the position makes the tap do nothing.
     */
    override fun onIgnoreDtcClicked(position: Int) {
        val dtc: DiagnosticCode? = adapter.getDtcItem(position)

        if (dtc != null) {
            // The event reflects the direction of the toggle. A value that SanityUtils.isTrue does
            // not accept counts as not ignored, so the tap is tracked as an ignore.
            trackEvent(if (!SanityUtils.isTrue(dtc.ignored)) Event.CAR_OVERVIEW_DTC_TAP_IGNORE
                    else Event.CAR_OVERVIEW_DTC_TAP_UNIGNORE)
            // The code's current ignored value is recorded under its code before redrawing, so the
            // row can show its updating state until the callback clears it.
            adapter.updatingDtcs[dtc.code] = dtc.ignored

            adapter.notifyDataSetChanged()
            val update = DtcStatusUpdate().also {
                // The request asks for the opposite of the current state. For example, an ignored
                // value of true sends false, and a null value sends true.
                it.ignored = !SanityUtils.isTrue(dtc.ignored)
            }
            // The client comes from the Koin root scope on every tap rather than being kept in a
            // field.
            val call: Call<DiagnosticCode> = getKoin().rootScope
                    .get<MojioClient>(MojioClient::class, null, null).rest()
                    .updateDtc(vehicleId, dtc.code, update)
            // Throws NullPointerException when vehicleId is null, after the row has already been
            // marked as updating.
            call.enqueue(
                    PutDtcStatusCallback( this, vehicleId ?:
                    throw NullPointerException(), dtc))
        }
    }

    /**
     * Holds the fragment through a WeakReference, so a pending request does not keep it reachable.
     * Every branch does nothing once the fragment has been collected.
     */
    class PutDtcStatusCallback(parent: DtcListFragment, private val vehicleId: String, private val code: DiagnosticCode) : LoggingCallback<DiagnosticCode?>(parent.context, parent.TAG) {
        private val parentRef: WeakReference<DtcListFragment> = WeakReference(parent)
        override fun onCallbackResponse(call: Call<DiagnosticCode?>, response: Response<DiagnosticCode?>) {
            val parent: DtcListFragment? = parentRef.get()

            if (parent != null) {
                // On success the vehicle is fetched again and saved through
                // DataPersistingCallback. This branch does not call clearUpdatingStatus.
                if (response.isSuccessful) {
                    //Refresh vehicle to update status
                    val context = parent.context
                    if (context != null) {
                        context.app.getKoin().rootScope
                                .get<MojioClient>(MojioClient::class, null, null).rest()
                                .getVehicle(vehicleId)
                                .enqueue(DataPersistingCallback(context.app, this.TAG, "GetVehicle"))
                    }
                } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    //Show dialog
                    parent.dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error,
                            parent.context?.getString((ErrorUtils.getErrorResId(parent.context?.app?.
                            getKoin()?.rootScope?.get<Gson>(Gson::class, null, null), response, R.string.error_unauthorized))
                            )!!, true)
                    //Refresh vehicle to update status
                    parent.loaderManager.restartLoader(LOADER_ID_VEHICLE,
                            VehicleLoaderCallbacks.newArguments(vehicleId), VehicleLoaderCallbacks.newInstance(
                            parent.context?: throw NullPointerException(), parent))

                    //Reset status
                    parent.adapter.clearUpdatingStatus(code.code)

                } else {
                    // This branch handles failed responses other than 403. The 403 path shows an
                    // error dialog, restarts the vehicle loader and then clears the mark; here the
                    // updating mark is only cleared.
                    parent.adapter.clearUpdatingStatus(code.code)
                }
            }
        }







        /**
         * Network errors and other request failures clear the updating mark so the row leaves its
         * updating state.
         */
        override fun onCallbackFailure(call: Call<DiagnosticCode?>, t: Throwable) {
            val parent: DtcListFragment? = parentRef.get()
            if (parent != null) {
                //Reset status
                parent.adapter.clearUpdatingStatus(code.code)
            }
        }
    }

    companion object {
        private val TAG = DtcListFragment::class.java.simpleName
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        /**
         * The same loader id is used by initLoader in onResume and by restartLoader in the 403
         * path, so the restart replaces the existing vehicle loader.
         */
        private const val LOADER_ID_VEHICLE = 0
        /**
         * Builds the fragment with its vehicle id argument, which onCreate reads back into
         * vehicleId.
         */
        fun newInstance(vehicleId: String): DtcListFragment {
            val fragment = DtcListFragment()
            fragment.arguments = newArguments(vehicleId)
            return fragment
        }

        /**
         * Stores the id under ARG_VEHICLE_ID, the key onCreate reads from.
         */
        fun newArguments(vehicleId: String): Bundle {
            val args = Bundle()
            args.putString(ARG_VEHICLE_ID, vehicleId)
            return args
        }
    }
}
