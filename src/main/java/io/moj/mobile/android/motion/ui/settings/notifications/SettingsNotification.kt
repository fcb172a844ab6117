package io.moj.mobile.android.motion.ui.settings.notifications

import androidx.annotation.StringRes

/**
 * A kind of notification the user can turn on or off and give a sound: its name ([titleResId])
 * and the explanation shown under its switch ([subTitleResId], 0 for none).
 */
interface SettingsNotification {
    @get:StringRes
    val titleResId: Int

    @get:StringRes
    val subTitleResId: Int
}
