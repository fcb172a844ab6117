/*
 * Enumerates oil alert kinds, pairing each key string with a resource for the alert text and one
 * for the settings screen title; the three level entries share one settings title resource.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.mobile.android.motion.R

/**
 * customValue defaults to null, and only the three level entries set it.
 */
enum class OilWarningType(
    val key: String,
    val keyResId: Int,
    val screenTitleResId: Int,
    val customValue: String? = null
) {
    LEVEL_VERY_LOW(
        "Oil Level Very Low Alert",
        R.string.oil_alert_very_low_level,
        R.string.settings_notifications_oil_level_alert,
        "VeryLow"
    ),
    LEVEL_LOW("Oil Level Low Alert", R.string.oil_alert_low_level, R.string.settings_notifications_oil_level_alert, "Low"),
    LEVEL_HIGH(
        "Oil Level High Alert",
        R.string.oil_alert_high_level,
        R.string.settings_notifications_oil_level_alert,
        "High"
    ),

    PRESSURE_LOW(
        "Oil Pressure Low Alert",
        R.string.oil_alert_low_pressure,
        R.string.settings_notifications_oil_pressure_alert
    ),
    TEMPERATURE("", 0, 0)
}
