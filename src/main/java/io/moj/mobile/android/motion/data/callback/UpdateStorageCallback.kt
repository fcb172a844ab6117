package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the text stored under a storage key back to the listener, with the request code so one
 * listener can tell its updates apart.
 */
class UpdateStorageCallback<T>(
    private val listener: T,
    requestCode: Int,
    sendToBackground: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<String>(listener, requestCode, sendToBackground, timeoutEvent)
        where T : BaseFragment, T : UpdateStorageCallback.Listener {

    override fun onResponseSuccess(call: Call<String>, response: Response<String>) {
        listener.onUpdateStorageSuccess(response.body() ?: "", requestCode)
    }

    override fun onResponseError(call: Call<String>, response: Response<String>) {
        listener.onUpdateStorageError(call, response, requestCode)
    }

    interface Listener : UpdateStorageListener
}
