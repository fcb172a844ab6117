/*
 * Reports the removal of a phone number to the fragment that requested it. A 2xx hands over only
 * the parsed MessageResponse body, which may be null. Any other code below 500 hands over the call
 * and the response. A 5xx or a failed call reaches no listener method and is left to
 * BaseCallback's retry dialog on the fragment.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener whether a phone number was removed from the user.
 */
class DeletePhoneNumberCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<MessageResponse>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : DeletePhoneNumberCallback.Listener {

    override fun onResponseSuccess(call: Call<MessageResponse>, response: Response<MessageResponse>) {
        listener.onApiDeletePhoneSuccess(response.body())
    }

    override fun onResponseError(call: Call<MessageResponse>, response: Response<MessageResponse>) {
        listener.onApiDeletePhoneError(call, response)
    }

    interface Listener {
        fun onApiDeletePhoneSuccess(devices: MessageResponse?)
        fun onApiDeletePhoneError(call: Call<MessageResponse>?, response: Response<MessageResponse>?)
    }
}
