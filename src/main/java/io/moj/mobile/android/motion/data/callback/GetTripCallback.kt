/*
 * Hands one trip fetched by a screen to that fragment. The trip is null when a 2xx carries no
 * body, so the listener must handle null itself. A 5xx or a failed call never reaches the
 * listener; BaseCallback shows the fragment's retry dialog under [requestCode].
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands one trip to the listener.
 */
class GetTripCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Trip>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : GetTripCallback.Listener {

    override fun onResponseSuccess(call: Call<Trip>, response: Response<Trip>) {
        listener.onApiGetTripSuccess(response.body())
    }

    override fun onResponseError(call: Call<Trip>, response: Response<Trip>) {
        listener.onApiGetTripError(call, response)
    }

    interface Listener {
        fun onApiGetTripSuccess(trip: Trip?)
        fun onApiGetTripError(call: Call<Trip>?, response: Response<Trip>?)
    }
}
