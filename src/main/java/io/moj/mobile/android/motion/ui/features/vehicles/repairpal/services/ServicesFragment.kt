/*
 * Hosts a two-column grid of service tiles and routes each tap to roadside assistance, a repair
 * list, parking or gas stations. The vehicle's VIN, id, name and IMEI come from the Bundle built
 * by newArguments. onActivityCreated starts the vehicle loader and the terms-status loader, whose
 * results fill selectedVehicle, location and roadsideAccepted. Navigation reads those fields at
 * tap time, so a tap made before a loader delivers sees a null vehicle, a null location or false
 * acceptance.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.services

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleLoader
import io.moj.mobile.android.motion.data.loader.TermsOfServiceStatusLoaderCallbacks
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.helper.supportOpis
import io.moj.mobile.android.motion.helper.supportsRoadsideAssistance
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.ui.features.vehicles.parking.map.ParkingActivity
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.RepairpalActivity
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.AllstateStartFlowHelper
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.RoadsideAssistanceActivity
import io.moj.mobile.android.motion.ui.widget.EnterVinDialog
import io.moj.mobile.android.motion.util.UrlUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getApp
import io.moj.mobile.android.motion.util.extension.getBoolean

import org.koin.android.ext.android.getKoin

class ServicesFragment : BaseFragment(), TermsOfServiceStatusLoaderCallbacks.Listener,
    ServicesAdapter.OnNavigationListener, UrlUtils.OnUrlRetrievedCallback{

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var root: View
    /**
     * Read from arguments in onCreateView; vehicleVIN and imei may be null, and a null VIN changes
     * the repair-list path.
     */
    private var vehicleVIN: String? = null
    private var vehicleId: String? = null
    private var imei: String? = null
    private var vehicleName: String? = null

    /**
     * Set by the vehicle loader; it stays null if that loader never starts, and then the roadside
     * tile does nothing.
     */
    private var selectedVehicle: DecoratedVehicle? = null

    /**
     * Set only from onTosResult for the roadside terms key, and stays false until that loader
     * reports a non-null answer.
     */
    private var roadsideAccepted: Boolean = false

    /**
     * Built in onLoadFinished; callers substitute a fresh Location while it is still null.
     */
    private var location: Location? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_services, container, false)

        // Resources alone decide whether the back button shows; a missing context hides it because
        // the comparison with true fails.
        root.findViewById<View>(R.id.back_button).visibility = if (context?.getBoolean(R.bool.services_toolbar_back_button_visible) == true) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Throws if the fragment was built without arguments, so create it through newInstance or
        // newArguments.
        vehicleVIN = arguments!!.getString(ARG_VEHICLE_VIN)
        vehicleId = arguments!!.getString(ARG_VEHICLE_ID)
        // The name is asserted non-null; newArguments always stores the non-null vehicleName
        // parameter, so a Bundle built there passes.
        vehicleName = arguments!!.getString(ARG_VEHICLE_NAME)!!

        imei = arguments!!.getString(ARG_IMEI)

        root.findViewById<TextView>(R.id.txt_title).text = vehicleName
        root.findViewById<TextView>(R.id.txt_subtitle).text = getString(R.string.services_title)

        root.findViewById<ImageView>(R.id.back_button).setOnClickListener {
            activity?.onBackPressed()
        }

        swipeRefreshLayout = root.findViewById(R.id.refresh_layout)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Vehicles are requested before terms status, and each call is a no-op when its feature
        // check fails.
        syncData(LOADER_ID_VEHICLES)
        syncData(REQUEST_CODE_ROADSIDE_ACCEPTED)

        initServices()
    }

    private fun initServices() {

        context?.let { context ->
            val adapter = ServicesAdapter(ServicesItem.getNavigationItems(context))
            adapter.setOnNavigationListener(this)

            // Two columns; setHasFixedSize tells the RecyclerView that item changes do not resize
            // it.
            root.findViewById<RecyclerView>(R.id.services_recycler_view)!!.apply {
                setHasFixedSize(true)
                layoutManager =
                    GridLayoutManager(this.context, 2)
                this.adapter = adapter
            }
        }
    }

    /**
     * Maps a request code to a loader with the same id, and unknown codes do nothing. initLoader
     * reuses an existing loader with that id, so repeated calls do not restart loading.
     */
    override fun syncData(requestCode: Int) {
        when(requestCode) {
            REQUEST_CODE_ROADSIDE_ACCEPTED -> {
                if (context?.supportsRoadsideAssistance() == true) {
                    loaderManager.initLoader(
                        REQUEST_CODE_ROADSIDE_ACCEPTED,
                        Bundle.EMPTY,
                        TermsOfServiceStatusLoaderCallbacks.newInstance(
                            context!!,
                            this,
                            getString(R.string.roadside_terms_acceptance_key)
                        )
                    )
                }
            }

            LOADER_ID_VEHICLES -> {
                // Either flag starts this loader; the roadside navigation depends on the
                // selectedVehicle it delivers.
                if (context?.supportsRoadsideAssistance() == true || context?.supportOpis() == true) {
                    loaderManager.initLoader(
                        LOADER_ID_VEHICLES,
                        Bundle.EMPTY,
                        vehicleLoaderCallbacks
                    )
                }
            }
        }
    }

    /**
     * Initialised during construction, so it already exists when syncData first references it.
     */
    private val vehicleLoaderCallbacks = object : LoaderManager.LoaderCallbacks<DecoratedVehicle> {
        override fun onCreateLoader(
            id: Int,
            args: Bundle?
        ): Loader<DecoratedVehicle> {
            return DecoratedVehicleLoader(requireContext(), vehicleId, true)
        }

        override fun onLoadFinished(
            loader: Loader<DecoratedVehicle>,
            data: DecoratedVehicle?
        ) {
            // A null result clears selectedVehicle, but location is still rebuilt, at 0.0, 0.0 in
            // that case.
            selectedVehicle = data

            // Missing coordinates fall back to 0.0
            location = Location("").apply {
                latitude = data?.vehicle?.location?.lat?.toDouble() ?: 0.0
                longitude = data?.vehicle?.location?.lng?.toDouble() ?: 0.0
            }
        }

        // Nothing is cleared on reset, so the last vehicle and location stay in the fields.
        override fun onLoaderReset(loader: Loader<DecoratedVehicle>) {

        }

    }

    /**
     * Opens the URL through UrlUtils only while the fragment has a context.
     */
    override fun onUrlRetrieved(url: String) {
        context?.let { context ->
            UrlUtils.launch(context, url)
        }
    }

    /**
     * Items without a branch fall into else and are ignored.
     */
    override fun onNavigationItemSelected(item: ServicesItem) {
        when (item) {
            ServicesItem.ROADSIDE -> {
                navigateToRoadside()
            }
            ServicesItem.SERVICES -> {
                navigateToRepairpalListScreen()
            }
            ServicesItem.PARKING -> {
                context?.let {
                    it.startActivity(ParkingActivity.newIntent(it))
                }
            }
            ServicesItem.GAS_STATIONS -> {
                navigateToGasStationsScreen()
            }

            else -> {
            }
        }
    }

    /**
     * Does nothing until the vehicle loader has delivered a non-null vehicle. Otherwise it hands
     * this fragment, the current acceptance flag and the vehicle to the top-level
     * navigateToRoadside.
     */
    private fun navigateToRoadside() {
        selectedVehicle?.let {
            navigateToRoadside(
                this,
                roadsideAccepted,
                it
            )
        }
    }

    /**
     * With a VIN, opens the repair list for that VIN, substituting defaults for a missing id or
     * location. Without a VIN, it opens EnterVinDialog for the vehicle id instead.
     */
    private fun navigateToRepairpalListScreen() {
        context?.let { context ->
            vehicleVIN?.let { vin ->
                context.startActivity(
                    RepairpalActivity.newIntent(
                        context,
                        vehicleId ?: "",
                        null,
                        vin,
                        location ?: Location(""),
                        imei
                    )
                )
            } ?: run {
                EnterVinDialog(context, childFragmentManager).show(vehicleId ?: "")
            }
        }

    }

    /**
     * Uses the loaded location when present and a new Location otherwise, so a tap before the
     * vehicle loads still opens the screen.
     */
    private fun navigateToGasStationsScreen() {
        context?.let { context ->
            context.startActivity(
                GasStationsActivity.newIntent(
                    context = context,
                    vehicleId = vehicleId ?: "",
                    vehicleName = vehicleName ?: "",
                    location = location ?: Location("")
                )
            )
        }
    }

    /**
     * Results for other storage keys and null answers leave roadsideAccepted unchanged; for
     * example, a null result after an earlier true keeps true.
     */
    override fun onTosResult(storageKey: String, accepted: Boolean?) {
        if (storageKey == context?.getString(R.string.roadside_terms_acceptance_key)) {
            accepted?.let {
                roadsideAccepted = it
            }
        }
    }

    companion object {

        /**
         * Both values are used as loader ids in syncData, so they must stay distinct.
         */
        private const val REQUEST_CODE_ROADSIDE_ACCEPTED = 2
        private const val LOADER_ID_VEHICLES = 3

        private const val ARG_VEHICLE_NAME = "ARG_VEHICLE_NAME"
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_IMEI = "ARG_IMEI"
        private const val ARG_VEHICLE_VIN = "ARG_VEHICLE_VIN"

        /**
         * Attaches the Bundle that onCreateView reads, including a nullable VIN and an optional
         * IMEI.
         */
        fun newInstance(
            vehicleVin: String?,
            vehicleId: String,
            vehicleName: String,
            imei: String? = null
        ) = ServicesFragment()
            .apply {
                arguments = newArguments(
                    vehicleVin,
                    vehicleId,
                    vehicleName,
                    imei
                )
            }

        fun newArguments(
            vehicleVin: String?,
            vehicleId: String,
            vehicleName: String,
            imei: String? = null
        ) = Bundle().apply {
            putString(ARG_VEHICLE_VIN, vehicleVin)
            putString(ARG_VEHICLE_ID, vehicleId)
            putString(ARG_VEHICLE_NAME, vehicleName)
            putString(ARG_IMEI, imei)
        }
    }

}

/**
 * Navigates to Roadside Assistance.
 * @param roadsideAccepted indicates if terms were accepted
 */
fun navigateToRoadside(fragment: BaseFragment, roadsideAccepted: Boolean, vehicle: DecoratedVehicle) {
    // Does nothing when the fragment is detached. The event is tracked before any branch, even if
    // no screen ends up opening.
    fragment.context?.let { context ->
        fragment.trackEvent(Event.SETTINGS_TAP_ROADSIDE_ASSISTANCE)

        val flavourManager = context.getApp().getKoin().get<FlavourManager>()
        val useDigitalExperience = flavourManager.supportsRoadsideAssistanceDigitalExperience()

        if (useDigitalExperience) {
            // Check if the user has accepted the terms to start the Allstate flow

            if (roadsideAccepted) {
                // Terms accepted, continue with the flow.
                val mojioClient = (fragment.context?.applicationContext as App).getKoin().get<MojioClient>()

                // Reached only once terms are accepted; the flow takes its MojioClient from the
                // application's Koin container.
                AllstateStartFlowHelper(fragment, mojioClient, vehicle).startFlow()
            } else {
                // Terms not accepted yet.
                context.startActivity(RoadsideAssistanceActivity.newRoadsideAssistanceIntent(
                    context,
                    vehicle.vehicle.id,
                    vehicle.vehicle.VIN,
                    roadsideAccepted,
                    enableAdvancedUI = false))
            }
        } else {
            val isAcceptanceRequired = context.resources.getBoolean(R.bool.roadsides_assistance_requires_term_acceptance)
            // When acceptance is not required, the activity is told the terms are accepted. For
            // example, required=false with roadsideAccepted=false gives isAccepted=true, while
            // required=true passes roadsideAccepted through.
            val isAccepted = if (isAcceptanceRequired) roadsideAccepted else true
            val adacUrl = context.getString(R.string.adac_url)
            // If the ADAC url is empty the roadside assistance activity is used, and the ADAC entry point otherwise.
            if (adacUrl.isEmpty()) {
                // Unlike the digital-experience path, this intent enables the advanced UI.
                context.startActivity(RoadsideAssistanceActivity.newRoadsideAssistanceIntent(
                    context,
                    vehicle.vehicle.id,
                    vehicle.vehicle.VIN,
                    isAccepted,
                    enableAdvancedUI = true))
            } else if (context.getApp().getKoin().get<FlavourManager>().supportADAC()) {
                // get adac fragment class name
                val entryPointClass = context.getString(R.string.roadside_assistance_adac_fragment_entry_point_class_name)
                // With a non-empty URL but no entry-point class name, or without the
                // FlavourManager support flag, no screen opens.
                if (entryPointClass.isNotEmpty()) {
                    // Only the normalised vehicle name goes into this intent, not the id or VIN.
                    val vehicleName = VehicleUtils.normalizeVehicleName(context, vehicle.vehicle)

                    context.startActivity(RoadsideAssistanceActivity.newRoadsideAdacIntent(context, vehicleName))
                }
            }
        }
    }
}
