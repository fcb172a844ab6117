package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.Storage
import retrofit2.Callback

/**
 * Stores the text a storage request answers (the value under [key] of the user's storage) as the
 * Storage row of that key, then calls through to [callback].
 */
class StorageUpdateDataPersistingCallback(app: App?, private val key: String, callback: Callback<String>? = null) :
    DataCallback<String, Storage>(app, callback) {

    override fun onTransform(rawResponseBody: String): Storage = Storage(key, rawResponseBody)
}
