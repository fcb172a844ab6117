package io.moj.mobile.android.motion.data.model

/**
 * A service the user reports as done.
 *
 * @property date when, as an ISO 8601 timestamp
 * @property odometer the odometer reading then, in [distanceUnit]
 * @property state e.g. "Completed" or "Skipped"
 */
data class CompletedItem(
    var date: String?,
    var itemId: String?,
    var distanceUnit: String?,
    var odometer: Int,
    var state: String?
)
