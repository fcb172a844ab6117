package io.moj.mobile.android.motion.data.model

import android.content.Context
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import java.util.Locale

/**
 * The unit system the user reads values in, stored under [Preference.MEASUREMENT_UNIT] by [key].
 */
enum class MeasurementUnit(val key: String, @StringRes val resId: Int) {
    METRIC("metric", R.string.measurement_unit_metric),
    IMPERIAL("imperial", R.string.measurement_unit_imperial);

    companion object {
        /** The countries that still drive in miles. */
        private val IMPERIAL_COUNTRIES = setOf("US", "GB", "LR", "MM")

        /** Null for a missing or unknown key. */
        @JvmStatic
        fun fromKey(key: String?): MeasurementUnit? = values().firstOrNull { it.key == key }

        /** Imperial in the countries that drive in miles, metric elsewhere. */
        @JvmStatic
        fun forLocale(locale: Locale): MeasurementUnit =
            if (locale.country.uppercase(Locale.US) in IMPERIAL_COUNTRIES) IMPERIAL else METRIC
    }
}

/**
 * Stores the unit of the device's locale when the user has not chosen one yet; a stored choice is
 * kept.
 */
fun initDefaultMeasurementUnit(context: Context) {
    if (MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(context)) == null) {
        Preference.MEASUREMENT_UNIT.setValue(context, MeasurementUnit.forLocale(Locale.getDefault()).key)
    }
}
