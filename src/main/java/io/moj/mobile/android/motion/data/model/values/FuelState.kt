package io.moj.mobile.android.motion.data.model.values

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.values.FuelLevel
import io.moj.mobile.android.motion.R

/**
 * How the fuel tile shows a fuel reading: its icon and the theme colour (an attribute) it is
 * tinted with.
 */
enum class FuelState(@DrawableRes val alternativeImageResId: Int, @AttrRes val imageFillColorId: Int) {
    Normal(R.drawable.ic_overview_fuel, R.attr.dashboardStatusFiveColor),
    Low(R.drawable.ic_overview_fuel, R.attr.dashboardStatusTwoColor),
    Critical(R.drawable.ic_overview_fuel, R.attr.dashboardStatusThreeColor),
    Offline(R.drawable.ic_fuel_tank_offline, R.attr.dashboardStatusFourColor);

    companion object {
        /** No reading is Offline; otherwise the reading's risk decides. */
        @JvmStatic
        fun stateForLevel(fuelLevel: FuelLevel?): FuelState = when {
            fuelLevel == null -> Offline
            fuelLevel.riskSeverity == RiskSeverity.HIGH -> Critical
            fuelLevel.riskSeverity == RiskSeverity.MEDIUM -> Low
            else -> Normal
        }
    }
}

/**
 * The theme colour (an attribute) of the fuel gauge for a fuel risk: red for HIGH, amber for
 * MEDIUM, the good colour otherwise.
 */
@AttrRes
fun getColorFuelGaugeAttrRes(riskSeverity: RiskSeverity?): Int = when (riskSeverity) {
    RiskSeverity.HIGH -> R.attr.statusThreeColor
    RiskSeverity.MEDIUM -> R.attr.statusTwoColor
    else -> R.attr.statusOneColor
}
