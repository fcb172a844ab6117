/*
 * Routes the outcome of a Retrofit call that adds or updates a phone number to a fragment that
 * implements Listener. Only the success and error responses are overridden here; a success passes
 * on the body, and an error passes on the call and response.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.values.PhoneNumber
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener that the phone number was added (or updated) and a PIN sent to it.
 */
class AddUpdatePhoneSendPinCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<PhoneNumber>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : AddUpdatePhoneSendPinCallback.Listener {

    override fun onResponseSuccess(call: Call<PhoneNumber>, response: Response<PhoneNumber>) {
        // The body can be null on a success response, so the listener takes a nullable
        // PhoneNumber.
        listener.onApiAddUpdatePhoneSendPinSuccess(response.body())
    }

    override fun onResponseError(call: Call<PhoneNumber>, response: Response<PhoneNumber>) {
        listener.onApiAddUpdatePhoneSendPinError(call, response)
    }

    /**
     * Whatever implements this must also be a BaseFragment, per the bound on T.
     */
    interface Listener {
        fun onApiAddUpdatePhoneSendPinSuccess(phoneNumber: PhoneNumber?)
        fun onApiAddUpdatePhoneSendPinError(call: Call<PhoneNumber>?, response: Response<PhoneNumber>?)
    }
}
