package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R

/**
 * The kinds of driving infraction a scored trip counts, each with the colour of its markers on the
 * trip map and the label of its tile in [InfractionsGroup].
 */
enum class InfractionType(@ColorRes val colorRes: Int, @StringRes val labelRes: Int) {
    MinOverSpeedLimit(R.color.infraction_min_over_speed_limit, R.string.trip_details_infraction_min_over_speed_limit),
    RapidAccels(R.color.infraction_rapid_accels, R.string.trip_details_marker_rapid_accels),
    HarshBrakes(R.color.infraction_harsh_brakes, R.string.trip_details_marker_harsh_brakes),
    Cornering(R.color.infraction_cornering, R.string.trip_details_marker_cornering)
}
