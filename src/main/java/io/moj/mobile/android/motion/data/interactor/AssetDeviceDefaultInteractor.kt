package io.moj.mobile.android.motion.data.interactor

import io.moj.mobile.android.motion.data.repository.AssetDeviceRepository

/**
 * [AssetDeviceInteractor] of the asset device [assetDeviceId], over its repository.
 */
class AssetDeviceDefaultInteractor(
    private val assetDeviceRepository: AssetDeviceRepository,
    private val assetDeviceId: String,
) : AssetDeviceInteractor
