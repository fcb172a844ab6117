package io.moj.mobile.android.motion.data.model.allstate

import io.moj.mobile.android.motion.data.model.MojioLatLng
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType
import java.io.Serializable

/**
 * What a roadside request asks for: the service, where the vehicle is (and, for a tow, where it
 * goes), the vehicle and the person to reach. It is the body the roadside service receives.
 *
 * @property gasType an AllstateGasType server string, for fuel deliveries
 * @property replacementTire which tire is flat, for flat tires
 */
data class AllstateServiceRequestInfo(
    var mojioId: String? = null,
    var serviceType: AllstateServiceType = AllstateServiceType.TOW,
    var location: MojioLatLng? = null,
    var destinationLocation: MojioLatLng? = null,
    var phoneNumber: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var email: String? = null,
    var vin: String? = null,
    var make: String? = null,
    var model: String? = null,
    var year: Int? = null,
    var color: String? = null,
    var gasType: String? = null,
    var replacementTire: String? = null,
    var gotSpareTire: Boolean = false
) : Serializable {

    /** A copy of [src]; the locations are copied too, so the two share nothing mutable. */
    constructor(src: AllstateServiceRequestInfo) : this() {
        mojioId = src.mojioId
        serviceType = src.serviceType
        location = src.location?.copy()
        destinationLocation = src.destinationLocation?.copy()
        phoneNumber = src.phoneNumber
        firstName = src.firstName
        lastName = src.lastName
        email = src.email
        vin = src.vin
        make = src.make
        model = src.model
        year = src.year
        color = src.color
        gasType = src.gasType
        replacementTire = src.replacementTire
        gotSpareTire = src.gotSpareTire
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
