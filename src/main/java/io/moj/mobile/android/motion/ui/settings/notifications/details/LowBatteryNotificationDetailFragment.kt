/*
 * Detail screen for a low-battery notification, whose right button either requests roadside
 * assistance or searches maps for a mechanic. When the context supports roadside assistance,
 * onActivityCreated starts a loader that reports acceptance of the roadside terms through
 * onTosResult. The click handler then passes that flag to navigateToRoadside. Without that
 * support, the button text and the click fall back to a maps search near the user's last known
 * location.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.content.Context
import android.os.Bundle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.TermsOfServiceStatusLoaderCallbacks
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.helper.supportsRoadsideAssistance
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.services.navigateToRoadside
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import org.koin.android.ext.android.getKoin

class LowBatteryNotificationDetailFragment : BaseVehicleNotificationDetailFragment(), TermsOfServiceStatusLoaderCallbacks.Listener {
    private var roadsideAccepted = false

    override fun getButtonText(): Int {
        // Without an attached context, the label falls back to the find-service text.
        return context?.let { context ->
            if (context.supportsRoadsideAssistance()) R.string.notification_details_request_jumpstart else R.string.notification_details_find_service
        } ?: R.string.notification_details_find_service
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Also after a restore: initLoader hands the kept loader to this fragment's new callbacks.
        context?.let { context: Context ->
            if (context.supportsRoadsideAssistance()) {
                loaderManager.initLoader(LOADER_ID_CONNECTION_STATUS, Bundle.EMPTY,
                        TermsOfServiceStatusLoaderCallbacks.newInstance(context, this, context.getString(R.string.roadside_terms_acceptance_key)))
            }
        }
    }

    override fun onTosResult(storageKey: String, accepted: Boolean?) {
        // Both null and false count as not accepted.
        roadsideAccepted = accepted == true
    }

    override fun onRightButtonClicked() {
        context?.let { context: Context ->
            if (context.supportsRoadsideAssistance()) {
                // Nothing happens when no decorated vehicle is available.
                decoratedVehicle?.let { navigateToRoadside(this, roadsideAccepted, it) }
            } else {
                val userLocation = getKoin().get<GoogleApiClientHelper>().lastUserLocation
                val renameVehicleIntent = MapUtils.newGoogleMapsSearchIntent(userLocation, vehicle, context.getString(R.string.detail_map_query_mechanic))
                this.context?.let { it.startIntentForMapActivity(renameVehicleIntent, TAG) }
            }
        }
    }

    companion object {

        private val TAG = LowBatteryNotificationDetailFragment::class.java.simpleName

        private const val LOADER_ID_CONNECTION_STATUS = 1

        fun newInstance(assetId: String, screenTitle: String, assetName: String,
                        timestamp: Long, notificationTitle: String, content: String): LowBatteryNotificationDetailFragment {

            val fragment = LowBatteryNotificationDetailFragment()
            // newArguments from the base fragment packs these values into the arguments bundle.
            fragment.arguments = newArguments(assetId, screenTitle, assetName, timestamp, notificationTitle, content)

            return fragment
        }
    }
}
