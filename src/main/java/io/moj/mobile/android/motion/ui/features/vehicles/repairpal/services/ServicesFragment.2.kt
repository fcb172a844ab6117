package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.services

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.AllstateStartFlowHelper
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.RoadsideAssistanceActivity
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.getApp

import org.koin.android.ext.android.getKoin

/**
 * Navigates to Roadside Assistance.
 * @param roadsideAccepted indicates if terms were accepted
 */
fun navigateToRoadside(fragment: BaseFragment, roadsideAccepted: Boolean, vehicle: DecoratedVehicle) {
    // If the fragment is detached, the context is null and nothing runs, so not even the tap is
    // tracked.
    fragment.context?.let { context ->
        fragment.trackEvent(Event.SETTINGS_TAP_ROADSIDE_ASSISTANCE)

        val flavourManager = context.getApp().getKoin().get<FlavourManager>()
        val useDigitalExperience = flavourManager.supportsRoadsideAssistanceDigitalExperience()

        if (useDigitalExperience) {
            // Check if the user has accepted the terms to start the Allstate flow

            if (roadsideAccepted) {
                // Terms accepted, continue with the flow.
                val mojioClient = (fragment.context?.applicationContext as App).getKoin().get<MojioClient>()

                // Reached only after acceptance; otherwise the terms screen opens with advanced UI
                // off.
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
            // When the resource says acceptance is not required, the flow always starts as
            // accepted, whatever roadsideAccepted says.
            val isAccepted = if (isAcceptanceRequired) roadsideAccepted else true
            val adacUrl = context.getString(R.string.adac_url)
            // If the ADAC url is empty the roadside assistance activity is used, and the ADAC entry point otherwise.
            if (adacUrl.isEmpty()) {
                // This branch is the only one in the non-digital path that opens the activity with
                // advanced UI on.
                context.startActivity(RoadsideAssistanceActivity.newRoadsideAssistanceIntent(
                    context,
                    vehicle.vehicle.id,
                    vehicle.vehicle.VIN,
                    isAccepted,
                    enableAdvancedUI = true))
            } else if (context.getApp().getKoin().get<FlavourManager>().supportADAC()) {
                // get adac fragment class name
                val entryPointClass = context.getString(R.string.roadside_assistance_adac_fragment_entry_point_class_name)
                // With an ADAC URL set, nothing opens if the flavour lacks ADAC support or the
                // class name is empty; only the tap event has been recorded.
                if (entryPointClass.isNotEmpty()) {
                    val vehicleName = VehicleUtils.normalizeVehicleName(context, vehicle.vehicle)

                    context.startActivity(RoadsideAssistanceActivity.newRoadsideAdacIntent(context, vehicleName))
                }
            }
        }
    }
}
