/*
 * Hands one Mojio fetched by a screen to that fragment. Only a 2xx or another code below 500
 * reaches the listener. A 5xx or a failed call goes to the fragment's retry dialog through
 * BaseCallback.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands one Mojio to the listener; a success without a body counts as an error.
 */
class GetMojioCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Mojio>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : GetMojioCallback.Listener {

    override fun onResponseSuccess(call: Call<Mojio>, response: Response<Mojio>) {
        // The elvis branch runs only when body() is null. Whenever the let block runs, it returns
        // Unit rather than null.
        response.body()?.let { listener.onApiGetMojioSuccess(it) } ?: listener.onApiGetMojioError(call, response)
    }

    override fun onResponseError(call: Call<Mojio>, response: Response<Mojio>) {
        listener.onApiGetMojioError(call, response)
    }

    interface Listener {
        fun onApiGetMojioSuccess(mojio: Mojio)
        fun onApiGetMojioError(call: Call<Mojio>, response: Response<Mojio>)
    }
}
