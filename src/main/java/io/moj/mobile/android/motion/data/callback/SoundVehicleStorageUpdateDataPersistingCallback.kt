/*
 * When onTransform runs, saves the incoming settings string to the SOUND_VEHICLE_SETTINGS
 * preference. It then returns that same string wrapped in a Storage under the constructor's key.
 */
package io.moj.mobile.android.motion.data.callback

import android.app.Application
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.preferences.Preference

class SoundVehicleStorageUpdateDataPersistingCallback(app: App, private val key: String, wrapped: LoggingCallback<String>) : DataCallback<String, Storage>(app, wrapped){

    private val context: Application = app
    override fun onTransform(data: String): Storage {
        Preference.SOUND_VEHICLE_SETTINGS.setValue(context, data)
        return Storage(key, data)
    }
}
