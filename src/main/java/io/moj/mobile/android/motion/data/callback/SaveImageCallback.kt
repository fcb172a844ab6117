/*
 * Passes the result of an image save to a listener that is also a BaseFragment. Unlike the
 * editable variant, it carries no edit flag and overrides only the success and error-response
 * hooks.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.values.Image
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the saved image to the listener.
 */
class SaveImageCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Image>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : SaveImageCallback.Listener {

    override fun onResponseSuccess(call: Call<Image>, response: Response<Image>) {
        // The body may be null, which is why the listener takes Image?; no default is built.
        listener.onApiSaveImageSuccess(response.body())
    }

    override fun onResponseError(call: Call<Image>, response: Response<Image>) {
        listener.onApiSaveImageError(call, response)
    }

    interface Listener {
        fun onApiSaveImageSuccess(image: Image?)
        fun onApiSaveImageError(call: Call<Image>?, response: Response<Image>?)
    }
}
