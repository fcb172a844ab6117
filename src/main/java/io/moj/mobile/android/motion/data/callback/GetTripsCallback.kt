/*
 * Hands a vehicle's trips to the fragment that requested them, unwrapped from the ListResponse
 * body. Only a 2xx or another code below 500 reaches the listener. A 5xx or a failed call shows
 * the fragment's retry dialog through BaseCallback instead.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.response.ListResponse
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands a vehicle's trips to the listener.
 */
class GetTripsCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<ListResponse<Trip>>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : GetTripsCallback.Listener {

    override fun onResponseSuccess(call: Call<ListResponse<Trip>>, response: Response<ListResponse<Trip>>) {
        // The list is null, not empty, when the body or its data field is missing.
        listener.onApiGetTripsSuccess(response.body()?.data)
    }

    override fun onResponseError(call: Call<ListResponse<Trip>>, response: Response<ListResponse<Trip>>) {
        listener.onApiGetTripsError(call, response)
    }

    interface Listener {
        fun onApiGetTripsSuccess(trips: List<Trip>?)
        fun onApiGetTripsError(call: Call<ListResponse<Trip>>?, response: Response<ListResponse<Trip>>?)
    }
}
