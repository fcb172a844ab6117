package io.moj.mobile.android.motion.data.interactor.vehicles

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * A vehicle at the top of its glovebox: its name, its colour and the icon of its kind of car.
 */
data class GloveBoxVehicleHeader(
    val name: String,
    @ColorInt val color: Int?,
    @DrawableRes val iconRes: Int
)
