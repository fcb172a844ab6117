package io.moj.mobile.android.motion.data.model

import io.moj.java.sdk.model.stream.Settings

/**
 * A vehicle's notification settings, kept in the app's database under the vehicle id.
 */
class VehicleActivitySettings(
    vehicleId: String? = null,
    var settings: Settings? = null
) {
    @Suppress("PropertyName")
    var _id: Long? = null

    /** The vehicle id (the database's Id column). */
    @Suppress("PropertyName")
    var Id: String? = vehicleId

    val vehicleId: String?
        get() = Id
}
