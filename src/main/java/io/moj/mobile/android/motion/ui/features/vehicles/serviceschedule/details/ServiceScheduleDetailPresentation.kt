/*
 * Turns an optional service interval and its service items into display values: a condition label
 * in the user's preferred distance unit, one presentation per service item, and a completed flag.
 * Each getter reads source when it is called, so a presentation built without a source still
 * works, giving a single-space label and not completed.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details

import android.content.Context
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.data.model.ServiceInterval
import io.moj.mobile.android.motion.data.model.ServiceItem
import io.moj.mobile.android.motion.data.preferences.Preference
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.roundToInt

class ServiceScheduleDetailPresentation(context: Context, val source: ServiceInterval? = null, val serviceItems: List<ServiceItem> = listOf()) {

    /**
     * Only the application context is kept, so this object holds no reference to a shorter-lived
     * activity context.
     */
    private val context = context.applicationContext

    private val decimalFormat = DecimalFormat(MILEAGE_DECIMAL_FORMAT)

    private val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())

    /**
     * The unit preference is read on every call, so a change shows up on the next bind. For
     * metric, the mile value is converted and rounded, e.g. 5000 miles gives 8046.72 km and shows
     * as 8047. With no source the label is a single space.
     */
    fun getServiceCondition(): String {
        return source?.let {
            val measurementUnit = MeasurementUnit.fromKey(Preference.MEASUREMENT_UNIT.getValue(context))
            when (measurementUnit) {
                // The interval's distance key is stored in miles
                MeasurementUnit.METRIC -> context.getString(R.string.service_interval_name_pattern_kms, DistanceUnit.MILES.convertTo(DistanceUnit.KILOMETERS).convert(it.distanceKey).roundToInt())
                else -> context.getString(R.string.service_interval_name_pattern, it.distanceKey)
            }
        } ?: " "
    }

    /**
     * Each call builds new wrappers from serviceItems, so results are not cached between binds.
     */
    public fun getServices(): List<ServiceItemPresentation> {
        return serviceItems.map { ServiceItemPresentation(context, it) }
    }

    fun getCompleted(): Boolean {
        // A missing source counts as not completed.
        return source?.completed == true
    }

    companion object {
        private const val DATE_FORMAT = "MMM d, yyyy"
        private const val MILEAGE_DECIMAL_FORMAT = "#,###"
    }
}
