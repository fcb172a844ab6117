package io.moj.mobile.android.motion.data.model.vehicles

/**
 * What is known about a VIN (its recalls), kept in the app's database under the VIN.
 */
class VinRecord(
    vin: String? = null,
    var recalls: List<Recall>? = null
) {
    @Suppress("PropertyName")
    var _id: Long? = null

    /** The VIN (the database's Id column). */
    @Suppress("PropertyName")
    var Id: String? = vin

    val vin: String?
        get() = Id

    /** One safety recall; notificationDate is an ISO timestamp. */
    class Recall(
        var campaignNumber: String? = null,
        var component: String? = null,
        var summary: String? = null,
        var consequence: String? = null,
        var remedy: String? = null,
        var notificationDate: String? = null
    )
}
