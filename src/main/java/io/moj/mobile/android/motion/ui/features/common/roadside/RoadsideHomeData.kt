package io.moj.mobile.android.motion.ui.features.common.roadside

import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType

/**
 * What the home screen shows of the active roadside request: its state, where help goes
 * ([vehicleLocation]) and where the driver is ([driverLocation], once one is on the way).
 */
data class RoadsideHomeData(
    val id: String?,
    val status: AllstateRequestStatus,
    val serviceType: AllstateServiceType,
    /** When the request was sent, ISO 8601. */
    val requestDate: String?,
    val vehicleLocation: LatLng?,
    val driverLocation: LatLng?,
    val destinationLocation: LatLng?
) {

    companion object {

        /**
         * Null for a request without a state.
         */
        fun newInstance(request: AllstateActiveRequestResponse): RoadsideHomeData? {
            val status = request.status ?: return null
            return RoadsideHomeData(
                request.id,
                status,
                request.serviceType,
                request.requestDate,
                request.location?.latLng,
                request.driver?.location?.latLng,
                request.destination?.latLng
            )
        }
    }
}
