package io.moj.mobile.android.motion.ui.splash

import io.moj.java.sdk.model.User
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.callback.BaseCallback
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * The signed-in user, fetched at start. Unlike other requests, a request that got no answer goes
 * to the listener rather than to the fragment's network error, since the splash screen then sends
 * the user to sign in; a server error still offers a retry.
 */
class SplashFragmentGetUserCallback(
    fragment: BaseFragment,
    private val listener: Listener,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<User>(fragment, requestCode, isUserTriggered, timeoutEvent) {

    override fun onResponseSuccess(call: Call<User>, response: Response<User>) {
        listener.onApiGetUserSuccess(response.body())
    }

    override fun onResponseError(call: Call<User>, response: Response<User>) {
        listener.onApiGetUserError(call, response)
    }

    override fun onResponseFailure(call: Call<User>, t: Throwable) {
        listener.onApiGetUserFailure(call, t)
    }

    interface Listener {
        fun onApiGetUserSuccess(user: User?)
        fun onApiGetUserError(call: Call<User>?, response: Response<User>?)
        fun onApiGetUserFailure(call: Call<User>?, t: Throwable?)
    }
}
