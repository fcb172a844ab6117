package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.User
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the signed-in user to the listener, with the phone number and email the user signed in
 * with. A request that got no response is reported as an error without a response.
 */
class LoginCallback<T>(
    private val listener: T,
    private val phoneNumber: String?,
    private val email: String?,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<User>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : LoginCallback.Listener {

    override fun onResponseSuccess(call: Call<User>, response: Response<User>) {
        listener.onLoginSuccess(response.body(), phoneNumber, email)
    }

    override fun onResponseError(call: Call<User>, response: Response<User>) {
        listener.onLoginError(call, response)
    }

    override fun onResponseServerError(call: Call<User>, response: Response<User>) {
        listener.onLoginError(call, response)
    }

    override fun onResponseFailure(call: Call<User>, t: Throwable) {
        listener.onLoginError(call, null)
    }

    interface Listener {
        fun onLoginSuccess(user: User?, phoneNumber: String?, email: String?)
        fun onLoginError(call: Call<User>?, response: Response<User>?)
    }
}
