package io.moj.mobile.android.motion.analytics

import android.content.Context
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.data.preferences.Preference
import java.util.ArrayDeque

/**
 * Sends events and screens to Segment. Segment is on only when the build has its write key (the
 * string resource "analytics_write_key"); otherwise events are only logged.
 */
internal object AnalyticsClient {

    private val TAG = AnalyticsClient::class.java.simpleName

    @Volatile
    private var checked = false

    @Volatile
    private var analytics: Analytics? = null

    private fun get(context: Context): Analytics? {
        if (!checked) {
            synchronized(this) {
                if (!checked) {
                    analytics = try {
                        Analytics.with(context.applicationContext ?: context)
                    } catch (e: IllegalArgumentException) {
                        null // no write key: analytics is off for this build
                    }
                    checked = true
                }
            }
        }
        return analytics
    }

    /** An event or screen sent while debug info was on, for the debug analytics screen. */
    class TrackedEvent(val timestamp: Long, val name: String, val properties: String?)

    private const val MAX_TRACKED_EVENTS = 200

    private val trackedEvents = ArrayDeque<TrackedEvent>()

    /** The events and screens sent while debug info was on, the latest first (at most 200). */
    fun trackedEvents(): List<TrackedEvent> = synchronized(trackedEvents) { trackedEvents.toList() }

    private fun record(context: Context, name: String, properties: Properties?) {
        if (!Preference.SHOW_DEBUG_INFO.getBooleanValue(context, false)) {
            return
        }
        synchronized(trackedEvents) {
            trackedEvents.addFirst(TrackedEvent(System.currentTimeMillis(), name, properties?.toString()))
            while (trackedEvents.size > MAX_TRACKED_EVENTS) {
                trackedEvents.removeLast()
            }
        }
    }

    fun track(context: Context, name: String, properties: Properties?) {
        Log.d(TAG, "Event $name ${properties ?: ""}")
        record(context, name, properties)
        get(context)?.track(name, properties)
    }

    fun screen(context: Context, name: String, properties: Properties?) {
        Log.d(TAG, "Screen $name ${properties ?: ""}")
        record(context, "Screen $name", properties)
        get(context)?.screen(null, name, properties)
    }

    fun identify(context: Context, userId: String?, traits: Traits) {
        get(context)?.identify(userId, traits, null)
    }
}
