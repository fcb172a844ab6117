package io.moj.mobile.android.motion.ui.features.common.roadside

import android.content.Context
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.util.weak
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the text stored under [storageKey] (a storage value request) to the listener. A key with
 * no value (404) is a success with a null value; other errors and failures go to
 * onApiStorageError. The listener is held weakly, so a screen that is gone is not called.
 */
class GetStringStorageCallback(
    context: Context?,
    listener: Listener,
    private val storageKey: String,
    screenName: String?
) : LoggingCallback<String>(context, screenName) {

    private val listener by weak(listener)

    override fun onCallbackResponse(call: Call<String>, response: Response<String>) {
        when {
            response.isSuccessful -> listener?.onApiStorageSuccess(storageKey, response.body())
            response.code() == HTTP_NOT_FOUND -> listener?.onApiStorageSuccess(storageKey, null)
            else -> listener?.onApiStorageError(storageKey)
        }
    }

    override fun onCallbackFailure(call: Call<String>, t: Throwable) {
        if (!call.isCanceled) {
            listener?.onApiStorageError(storageKey)
        }
    }

    interface Listener {
        fun onApiStorageSuccess(storageKey: String, value: String?)
        fun onApiStorageError(storageKey: String)
    }

    companion object {
        private const val HTTP_NOT_FOUND = 404
    }
}
