package io.moj.mobile.android.motion.data.model.dataone

/**
 * The DataOne decoder's answer: status "SUCCESS" with one result per vehicle the VIN may be, or
 * another status with a message and no results (e.g. "NOT_FOUND" for an unknown VIN).
 */
data class DataOneDecodeResponse(
    var status: String? = null,
    var message: String? = null,
    var results: List<VehicleBasicData>? = null
)

/** What the decoder knows of a vehicle; the year is text, as the decoder sends it. */
data class VehicleBasicData(
    var vin: String? = null,
    var year: String? = null,
    var make: String? = null,
    var model: String? = null,
    var trim: String? = null,
    var engine: String? = null
)

/** The first vehicle of a successful decode, or null when the VIN did not decode. */
fun getVehicleBasicData(response: DataOneDecodeResponse): VehicleBasicData? =
    response.takeIf { it.status == STATUS_SUCCESS }?.results?.firstOrNull()

private const val STATUS_SUCCESS = "SUCCESS"
