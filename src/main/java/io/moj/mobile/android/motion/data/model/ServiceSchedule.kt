package io.moj.mobile.android.motion.data.model

/**
 * A vehicle's maintenance schedule: the services it may need ([serviceItems]) and the distances
 * at which groups of them are due ([serviceIntervals]).
 *
 * @property distanceUnit the unit the vehicle's odometer and completed services are read in, e.g.
 * "Miles"
 */
class ServiceSchedule {
    /** Row id of the app's local database; not part of the API. */
    var _id: Long? = null

    var vehicleId: String? = null
    var distanceUnit: String? = null
    var serviceIntervals: List<ServiceInterval>? = null
    var serviceItems: List<ServiceItem>? = null
}
