/*
 * Forwards the result of an email-deletion request, typed as a MessageResponse, to a fragment that
 * implements Listener. BaseCallback decides between success and error, and the caller chooses
 * whether the request counts as user-triggered.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

class DeleteEmailCallback<T>(private val listener: T, requestCode: Int, isUserTriggered: Boolean) :
    BaseCallback<MessageResponse>(listener, requestCode, isUserTriggered)
        where T : BaseFragment, T : DeleteEmailCallback.Listener {
    override fun onResponseSuccess(call: Call<MessageResponse>?, response: Response<MessageResponse>?) {
        // Passes the body on, or null when the response or its body is missing.
        listener.onApiDeleteEmailSuccess(response?.body())
    }

    override fun onResponseError(call: Call<MessageResponse>?, response: Response<MessageResponse>?) {
        listener.onApiDeleteEmailError(call, response)
    }

    interface Listener {
        fun onApiDeleteEmailSuccess(devices: MessageResponse?)
        fun onApiDeleteEmailError(call: Call<MessageResponse>?, response: Response<MessageResponse>?)
    }
}
