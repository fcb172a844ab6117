package io.moj.mobile.android.motion.util

import android.content.Context
import retrofit2.Response

/**
 * The app's clock: the device clock corrected by the offset to the server's clock, learned from
 * the Date header of the server's responses. Until a response was seen it is the device clock.
 */
object LocalTimeUtils {

    @Volatile
    private var serverOffsetMillis: Long = 0L

    /** Milliseconds since the epoch, on the server's clock. */
    @Suppress("UNUSED_PARAMETER")
    fun getCurrentLocalTime(context: Context): Long = System.currentTimeMillis() + serverOffsetMillis

    /** Whole seconds since a time read from [getCurrentLocalTime]. */
    fun getElapsedSeconds(context: Context, since: Long): Long = (getCurrentLocalTime(context) - since) / 1000L

    /** Learns the server's clock from any response, successful or not, that carries a Date header. */
    @Suppress("UNUSED_PARAMETER")
    fun synchronizeServerTime(context: Context?, response: Response<*>?) {
        val serverTime = response?.headers()?.getDate("Date")?.time ?: return
        serverOffsetMillis = serverTime - System.currentTimeMillis()
    }
}
