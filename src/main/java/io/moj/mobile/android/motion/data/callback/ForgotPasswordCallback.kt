/*
 * Reports a password-reset request to the fragment that made it. Each call echoes back the
 * identifier and whether it is a phone number, so the listener can say where the reset was sent. A
 * 2xx whose body lists errors becomes an error call with the same arguments. A 5xx or a failed
 * call never reaches the listener; it only shows the fragment's retry dialog through BaseCallback.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.RegistrationResponse
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener whether a password reset was sent to [identifier] (a phone number when
 * [isIdentifierPhone], else an email). A successful answer that lists errors is an error too.
 */
class ForgotPasswordCallback<T>(
    private val listener: T,
    requestCode: Int,
    private val identifier: String,
    private val isIdentifierPhone: Boolean,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<RegistrationResponse>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : ForgotPasswordCallback.Listener {

    override fun onResponseSuccess(call: Call<RegistrationResponse>, response: Response<RegistrationResponse>) {
        // A null body also counts as having no errors, because body()?.errors is null and
        // isNullOrEmpty accepts it. In that case success is reported with a null body.
        if (response.body()?.errors.isNullOrEmpty()) {
            listener.onApiForgotPasswordSuccess(response.body(), identifier, isIdentifierPhone)
        } else {
            listener.onApiForgotPasswordError(call, response, identifier, isIdentifierPhone)
        }
    }

    override fun onResponseError(call: Call<RegistrationResponse>, response: Response<RegistrationResponse>) {
        listener.onApiForgotPasswordError(call, response, identifier, isIdentifierPhone)
    }

    interface Listener {
        fun onApiForgotPasswordSuccess(devices: RegistrationResponse?, identifier: String, isIdentifierPhone: Boolean)
        fun onApiForgotPasswordError(call: Call<RegistrationResponse>, response: Response<RegistrationResponse>?,
                                     identifier: String, isIdentifierPhone: Boolean)
    }
}
