package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.content.Context
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.util.LocalTimeUtils

/**
 * The "experiencing delays" dialog times of the user's roadside requests, one per request and
 * vehicle, kept in the app's preferences. A request has one from when it is sent until it is
 * finished (or no longer among the user's active requests), so it also tells whether a vehicle has
 * a request in progress.
 */
object AllStateUtils {

    private const val KEY_PREFIX = "pref_allstate_dialog_time."
    private const val SEPARATOR = "."

    /** How long a new request may wait for a provider before the delay dialog shows. */
    const val DELAY_BEFORE_DIALOG_MS = 30 * 60 * 1000L

    private fun key(requestId: String, vehicleId: String) = KEY_PREFIX + requestId + SEPARATOR + vehicleId

    /**
     * When the delay dialog of the request is due (epoch millis); 0 when none is kept.
     */
    fun getTimeToShowDialog(context: Context, requestId: String, vehicleId: String): Long =
        Preference.getPrefs(context)?.getLong(key(requestId, vehicleId), 0L) ?: 0L

    /**
     * The delay dialog of the request becomes due [DELAY_BEFORE_DIALOG_MS] from now.
     */
    fun setTimeToShowDialog(context: Context, requestId: String, vehicleId: String) {
        put(context, key(requestId, vehicleId), LocalTimeUtils.getCurrentLocalTime(context) + DELAY_BEFORE_DIALOG_MS)
    }

    /**
     * The delay dialog of the request is not shown again; the request still counts as in progress.
     */
    fun setTimeToNeverShowDialog(context: Context, requestId: String, vehicleId: String) {
        put(context, key(requestId, vehicleId), Long.MAX_VALUE)
    }

    fun clearTimeToShowDialog(context: Context, requestId: String, vehicleId: String) {
        Preference.getPrefs(context)?.edit()?.remove(key(requestId, vehicleId))?.apply()
    }

    /**
     * Drops the times of every request that is not among [activeRequestIds].
     */
    fun purgeAllstateTimeout(context: Context, activeRequestIds: List<String>) {
        val prefs = Preference.getPrefs(context) ?: return
        val editor = prefs.edit()
        prefs.all.keys
            .filter { it.startsWith(KEY_PREFIX) }
            .filterNot { key -> activeRequestIds.any { id -> key.startsWith(KEY_PREFIX + id + SEPARATOR) } }
            .forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * Whether a request sent for the vehicle is not finished yet.
     */
    fun hasRequestInProgress(context: Context, vehicleId: String?): Boolean {
        if (vehicleId == null) return false
        return Preference.getPrefs(context)?.all?.keys?.any {
            it.startsWith(KEY_PREFIX) && it.endsWith(SEPARATOR + vehicleId)
        } ?: false
    }

    private fun put(context: Context, key: String, value: Long) {
        Preference.getPrefs(context)?.edit()?.putLong(key, value)?.apply()
    }
}
