/*
 * Holds squishVin with GPS, network and drive-sync status flags as one value-compared record.
 */
package io.moj.mobile.android.motion.service.ble.drive

data class MdiInfo(
    val squishVin: String,
    val gpsStatus: Boolean,
    val networkStatus: Boolean,
    val syncUpDriveStatus: Boolean
)
