/*
 * Reports the result of a PIN check to a listener that is also a BaseFragment. Only BaseCallback's
 * success and error-response hooks are overridden.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.values.PhoneNumber
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the phone number the PIN verified to the listener.
 */
class ValidatePinCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<PhoneNumber>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : ValidatePinCallback.Listener {

    override fun onResponseSuccess(call: Call<PhoneNumber>, response: Response<PhoneNumber>) {
        // The body is passed as is and may be null, so the listener must cope with a success that
        // carries no number.
        listener.onApiValidatePinSuccess(response.body())
    }

    override fun onResponseError(call: Call<PhoneNumber>, response: Response<PhoneNumber>) {
        // Call and response go through unchanged.
        listener.onApiValidatePinError(call, response)
    }

    interface Listener {
        fun onApiValidatePinSuccess(phoneNumber: PhoneNumber?)
        fun onApiValidatePinError(call: Call<PhoneNumber>?, response: Response<PhoneNumber>?)
    }
}
