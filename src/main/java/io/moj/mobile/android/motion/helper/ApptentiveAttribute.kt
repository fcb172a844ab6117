package io.moj.mobile.android.motion.helper

/**
 * Custom person data that [ApptentiveManager] attaches to the Apptentive user; [tag] is its key.
 */
enum class ApptentiveAttribute(val tag: String) {
    USER_ID("user_id"),
    EMAIL("email"),
    SIGN_UP_DAYS("sign_up_days"),
    ACTIVE_DEVICES("active_devices"),
    VEHICLE_STATUS("vehicle_status")
}
