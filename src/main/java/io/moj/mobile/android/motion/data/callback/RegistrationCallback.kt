/*
 * Turns a registration answer into one of two listener calls, for a fragment that is also the
 * Listener. Only the success and error-response hooks are overridden; which one runs is
 * BaseCallback's choice.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.RegistrationResponse
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener whether the account was created. A successful answer that lists errors is
 * an error too.
 */
class RegistrationCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<RegistrationResponse>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : RegistrationCallback.Listener {

    override fun onResponseSuccess(call: Call<RegistrationResponse>, response: Response<RegistrationResponse>) {
        // A null body, or a null or empty errors list, counts as success. One listed error sends
        // even a 2xx answer down the error path, with the same call and response.
        if (response.body()?.errors.isNullOrEmpty()) {
            listener.onApiRegistrationSuccess()
        } else {
            listener.onApiRegistrationError(call, response)
        }
    }

    override fun onResponseError(call: Call<RegistrationResponse>, response: Response<RegistrationResponse>) {
        listener.onApiRegistrationError(call, response)
    }

    interface Listener {
        fun onApiRegistrationSuccess()
        fun onApiRegistrationError(call: Call<RegistrationResponse>?, response: Response<RegistrationResponse>?)
    }
}
