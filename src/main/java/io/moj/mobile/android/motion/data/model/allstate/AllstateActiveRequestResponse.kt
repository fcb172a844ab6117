package io.moj.mobile.android.motion.data.model.allstate

import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType
import io.moj.mobile.android.motion.util.gson.GsonRequired
import nl.qbusict.cupboard.annotation.Column
import java.io.Serializable

/**
 * A roadside request as the server reports it while it is handled. The server moves it through
 * [AllstateRequestStatus] as it is polled; the driver and provider appear once one is booked.
 */
class AllstateActiveRequestResponse : Serializable, GsonRequired {

    /** Row id of the app's local database; not part of the API. */
    var _id: Long? = null

    @field:GsonRequired.Required
    @field:Column("Id")
    var id: String? = null

    var vehicleId: String? = null
    var vin: String? = null
    var mojioId: String? = null

    @field:GsonRequired.Required
    var status: AllstateRequestStatus? = null

    var serviceType: AllstateServiceType = AllstateServiceType.TOW

    /** When the request was sent, ISO 8601. */
    var requestDate: String? = null

    /** Minutes from the request date until help arrives, as booked. */
    var eta: Double? = null

    /** Where help is sent. */
    var location: AllstateLocation? = null

    /** Where a tow goes. */
    var destination: AllstateLocation? = null

    var driver: Driver? = null
    var provider: Provider? = null

    /** The person coming to help. */
    class Driver : Serializable {
        var name: String? = null
        var contactNumber: String? = null

        /** Minutes until the driver arrives, from the request date. */
        var eta: Double? = null

        /** The driver's last known position. */
        var location: AllstateLocation? = null
    }

    /** The company sending the driver. */
    class Provider : Serializable {
        var companyName: String? = null
        var contactNumber: String? = null
    }
}
