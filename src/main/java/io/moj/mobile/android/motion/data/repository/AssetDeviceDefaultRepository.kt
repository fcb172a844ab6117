package io.moj.mobile.android.motion.data.repository

import io.moj.java.sdk.MojioRestApi

/**
 * [AssetDeviceRepository] of the asset device [assetDeviceId], served by the REST API.
 */
class AssetDeviceDefaultRepository(
    private val service: MojioRestApi,
    private val assetDeviceId: String,
) : AssetDeviceRepository
