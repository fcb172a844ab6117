/*
 * Holds a Wi-Fi usage reading for an IMEI at a timestamp; both byte counts default to zero.
 */
package io.moj.mobile.android.motion.data.model

import java.util.Date

data class WifiUsageStatistics(
    var imei: String? = null,
    var timestamp: Date? = null,
    var bytesUsed: Long = 0,
    var bytesRemaining: Long = 0
)
