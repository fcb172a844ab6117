package io.moj.mobile.android.motion.data.repository

/**
 * Data of one asset device (a vehicle or a device), from the server and the app's database.
 */
interface AssetDeviceRepository
