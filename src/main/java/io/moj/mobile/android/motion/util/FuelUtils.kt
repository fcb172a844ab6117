package io.moj.mobile.android.motion.util

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.values.FuelLevel
import io.moj.mobile.android.motion.R

/**
 * The title colour of a fuel warning: a colour resource for HIGH and MEDIUM risk, the theme's
 * header text colour (an attribute) otherwise.
 */
fun detectLevelColor(fuelLevel: FuelLevel?): Int = when (fuelLevel?.riskSeverity) {
    RiskSeverity.HIGH -> R.color.risk_severity_high
    RiskSeverity.MEDIUM -> R.color.risk_severity_medium
    else -> R.attr.headerTextColor
}
