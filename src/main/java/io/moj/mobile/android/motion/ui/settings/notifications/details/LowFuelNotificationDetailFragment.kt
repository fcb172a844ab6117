/*
 * Detail screen for a low-fuel notification, whose right button searches for gas stations near the
 * vehicle. The search point is the vehicle's coordinates when both are present, otherwise the
 * user's last known location. If neither exists, a toast is shown and nothing is opened. When
 * supportOpis is true the search opens the in-app GasStationsActivity; otherwise it opens an
 * external maps search.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.location.Location
import android.widget.Toast
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.helper.supportOpis
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import org.koin.android.ext.android.getKoin

class LowFuelNotificationDetailFragment : BaseVehicleNotificationDetailFragment() {

    override fun getButtonText(): Int {
        return R.string.notification_details_find_gas
    }

    override fun onRightButtonClicked() {
        context?.let { context ->
            val location = Location("")
            val userLocation = getKoin().get<GoogleApiClientHelper>().lastUserLocation
            val vehicleLocation = vehicle?.location
            val latitude = vehicleLocation?.lat
            val longitude = vehicleLocation?.lng
            // Both coordinates must be present. A vehicle location missing either one falls
            // through to the user's location.
            if (latitude != null && longitude != null) {
                location.latitude = latitude.toDouble()
                location.longitude = longitude.toDouble()
            } else if (userLocation != null) {
                location.latitude = userLocation.latitude
                location.longitude = userLocation.longitude
            } else {
                Toast.makeText(context, R.string.sos_error_vehicle_location_unknown, Toast.LENGTH_SHORT).show()
                // Returns from onRightButtonClicked itself, because let is inline, so no search
                // starts.
                return
            }

            if (context.supportOpis()) {
                // A missing vehicle passes an empty id.
                context.startActivity(GasStationsActivity.newIntent(context, vehicle?.id ?: "",
                        VehicleUtils.normalizeVehicleName(context, vehicle), location))
            } else {
                val gasStationsIntent = MapUtils.newGoogleMapsSearchIntent(location, vehicle, context.getString(R.string.detail_map_query_gas_station))
                context.startIntentForMapActivity(gasStationsIntent, TAG)
            }
        }
    }

    companion object {

        private val TAG = LowFuelNotificationDetailFragment::class.java.simpleName

        fun newInstance(assetId: String, screenTitle: String, assetName: String,
                        timestamp: Long, notificationTitle: String, content: String): LowFuelNotificationDetailFragment {

            val fragment = LowFuelNotificationDetailFragment()
            fragment.arguments = newArguments(assetId, screenTitle, assetName, timestamp, notificationTitle, content)

            return fragment
        }
    }
}
