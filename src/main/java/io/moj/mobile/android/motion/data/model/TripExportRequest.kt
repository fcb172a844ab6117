package io.moj.mobile.android.motion.data.model

/**
 * What the trip export e-mails the user: the trips of [VehicleIds] between [StartTimestamp] and
 * [EndTimestamp] (epoch millis; both 0 for the full history), as [Format] ("csv" or "pdf"), with
 * distances and speeds in [Unit] ("metric" or "imperial", a [MeasurementUnit] key).
 */
@Suppress("PropertyName")
class TripExportRequest(
    var VehicleIds: List<String>? = null,
    var StartTimestamp: Long = 0L,
    var EndTimestamp: Long = 0L,
    var Format: String? = null,
    var Unit: String? = null
) {
    companion object {
        const val FORMAT_CSV = "csv"
        const val FORMAT_PDF = "pdf"
    }
}
