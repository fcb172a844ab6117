package io.moj.mobile.android.motion.data.model

import com.google.gson.annotations.SerializedName
import io.moj.mobile.android.motion.ui.shared.NotificationSound

/**
 * The sound chosen for one kind of notification, as kept in the user's storage: a
 * [NotificationSound] key, or the phone's default sound when useDefault is true.
 */
class SoundSetting {

    @SerializedName("Sound")
    var sound: String? = null

    @SerializedName("UseDefault")
    var useDefault: Boolean? = null

    /** The chosen sound; an unknown or missing key reads as DEFAULT. */
    var notificationSound: NotificationSound
        get() = NotificationSound.fromKey(sound, NotificationSound.DEFAULT)
        set(value) {
            sound = value.key
        }

    override fun equals(other: Any?): Boolean =
        other is SoundSetting && other.sound == sound && other.useDefault == useDefault

    override fun hashCode(): Int = 31 * (sound?.hashCode() ?: 0) + (useDefault?.hashCode() ?: 0)

    companion object {
        /** The phone's default sound. */
        @JvmStatic
        fun newDefault(): SoundSetting = SoundSetting().apply {
            notificationSound = NotificationSound.DEFAULT
            useDefault = true
        }
    }
}
