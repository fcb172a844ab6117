package io.moj.mobile.android.motion.data.interactor

/**
 * What screens do with one asset device (a vehicle or a device).
 */
interface AssetDeviceInteractor
