package io.moj.mobile.android.motion.data.model.parking

import java.io.Serializable

/**
 * A booked parking pass. Times are epoch millis. The codes that let the driver in are whichever
 * the facility uses: a confirmation code, a QR code (Base64 image, optionally after a
 * "data:image/png;base64, " prefix), a gate code or a printed pass.
 */
class ParkingReservation : Serializable {
    var id: String? = null
    var startTimestamp: Long = 0L
    var endTimestamp: Long = 0L
    var parkingPop: Pop? = null
    var confirmationCode: String? = null
    var qrCode: String? = null
    var gateCode: String? = null
    var parkingPass: String? = null

    /** Base64 image, as qrCode. */
    var providerLogo: String? = null
    var cancellationPolicy: CancellationPolicy? = null
    var termsAndConditionsUrl: String? = null

    /** Set when this reservation was extended by another one. */
    var parkingExtendedByReservationId: String? = null

    class CancellationPolicy : Serializable {
        var url: String? = null
    }
}
