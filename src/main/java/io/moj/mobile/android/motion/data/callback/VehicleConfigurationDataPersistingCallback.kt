/*
 * Pairs a device configuration answer with mojioId in onTransform, the hook DataCallback calls for
 * the value to store.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.values.DeviceConfiguration
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.DeviceConfigurationLocal
import retrofit2.Callback

/**
 * Stores a Mojio's configuration as the DeviceConfigurationLocal row of [mojioId].
 */
class VehicleConfigurationDataPersistingCallback(app: App?, private val mojioId: String, callback: Callback<DeviceConfiguration>?) :
    DataCallback<DeviceConfiguration, DeviceConfigurationLocal>(app, callback) {

    /**
     * Never returns null, so every successful body becomes a row, keyed by the constructor's id.
     */
    override fun onTransform(rawResponseBody: DeviceConfiguration): DeviceConfigurationLocal =
        DeviceConfigurationLocal(mojioId, rawResponseBody)
}
