package io.moj.mobile.android.motion.ui.shared

import androidx.annotation.ColorRes

/**
 * Tag of a map marker for a driving infraction (a speeding event): its info window shows the
 * marker's title on a background of [colorRes].
 */
data class InfractionTag(@ColorRes val colorRes: Int)
