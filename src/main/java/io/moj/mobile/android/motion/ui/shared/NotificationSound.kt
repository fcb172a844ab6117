package io.moj.mobile.android.motion.ui.shared

import io.moj.mobile.android.motion.R

/**
 * fromKey matches on the key string, so changing a key stops that string from resolving to its
 * sound.
 */
enum class NotificationSound constructor(stableKey: String, val soundResId: Int, val nameResId: Int) {

    /**
     * DEFAULT and NO_SOUND carry 0 as their sound resource.
     */
    DEFAULT("DEFAULT", 0, R.string.settings_notifications_sound_default),
    NO_SOUND("", 0, R.string.settings_notifications_sound_no_sound),
    MOJIO("Mojio", R.raw.push_notification_alarm, R.string.settings_notifications_sound_mojio),
    ALL_DONE("AllDone", R.raw.normal1, R.string.settings_notifications_sound_num1b),
    NOTIFY("Notify", R.raw.normal2, R.string.settings_notifications_sound_num2b),
    CHIME("Chime", R.raw.normal3, R.string.settings_notifications_sound_num3b),
    WARNING_BELL("WarningBell", R.raw.medium, R.string.settings_notifications_sound_num4b),
    ALARM_PULSE("AlarmPulse", R.raw.high, R.string.settings_notifications_sound_num5b);

    val key: String

    init {
        key = stableKey
    }

    companion object {
        /**
         * Resolves the specified stable key string into a `NotificationSound` value.
         *
         * @param key          The stable key string to resolve.
         * @param defaultSound The default sound to return if the specified `key`
         * cannot be resolved to a valid `NotificationSound` value.
         * Defaults to `MOJIO`.
         * @return Returns the resolved `NotificationSound` value.
         */
        @JvmOverloads
        fun fromKey(key: String?, defaultSound: NotificationSound = MOJIO): NotificationSound {
            // No key is null, so a null key never matches here.
            var result: NotificationSound? = values().firstOrNull { it.key == key }
            // Older keys Sound1 to Sound4 still resolve; no older key maps to ALARM_PULSE.
            if (result == null && key != null) {
                // Check for deprecated stable keys.
                result = when (key) {
                    "Sound1" -> ALL_DONE
                    "Sound2" -> NOTIFY
                    "Sound3" -> CHIME
                    "Sound4" -> WARNING_BELL
                    else -> null
                }
            }
            // An unknown or null key yields defaultSound, which is MOJIO unless given.
            return result ?: defaultSound
        }
    }
}
