/*
 * Pairs a vehicle's Settings answer with vehicleId in onTransform, the hook DataCallback calls to
 * get the value it stores.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.stream.Settings
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings
import retrofit2.Callback

/**
 * Stores a vehicle's notification settings as its VehicleActivitySettings row.
 */
class VehicleActivitySettingsDataPersistingCallback(app: App?, private val vehicleId: String, callback: Callback<Settings>?) :
    DataCallback<Settings, VehicleActivitySettings>(app, callback) {

    override fun onTransform(rawResponseBody: Settings): VehicleActivitySettings =
        VehicleActivitySettings(vehicleId, rawResponseBody)

    companion object {

        // @JvmStatic lets Java callers write
        // VehicleActivitySettingsDataPersistingCallback.wrap(...) without Companion; it builds the
        // same object the constructor does.
        @JvmStatic
        fun wrap(app: App?, vehicleId: String, callback: Callback<Settings>?): VehicleActivitySettingsDataPersistingCallback =
            VehicleActivitySettingsDataPersistingCallback(app, vehicleId, callback)
    }
}
