package io.moj.mobile.android.motion.event

/**
 * Events sent inside the app's process through [LocalEventManager]; [action] is the intent action
 * they travel as.
 */
enum class LocalEvent {
    SESSION_EXPIRED,
    FCM_REGISTRATION_SUCCESS,
    FCM_REGISTRATION_FAILURE,
    INTERNET_AVAILABLE,
    INTERNET_UNAVAILABLE;

    val action: String
        get() = "io.moj.mobile.android.motion.event.$name"

    companion object {
        /** The event an intent action stands for, or null. */
        fun fromAction(action: String?): LocalEvent? = values().firstOrNull { it.action == action }
    }
}
