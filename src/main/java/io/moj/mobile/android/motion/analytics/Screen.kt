package io.moj.mobile.android.motion.analytics

import android.content.Context
import com.segment.analytics.Properties

/**
 * A screen reported to analytics under [key] when it is left, with the seconds it was shown.
 */
class Screen(val key: String) {

    companion object {
        const val PROPERTIES_VEHICLE_ID = Event.PROPERTIES_VEHICLE_ID
        const val PROPERTIES_TIRE_PRESSURE_STATUS_CODE = Event.PROPERTIES_TIRE_PRESSURE_STATUS_CODE
        const val PROPERTIES_DURATION = "duration_seconds"

        @JvmStatic
        fun track(context: Context, key: String, elapsedSeconds: Long, properties: Properties?) {
            val props = Properties()
            properties?.let { props.putAll(it) }
            props.putValue(PROPERTIES_DURATION, elapsedSeconds)
            AnalyticsClient.screen(context, key, props)
        }
    }
}
