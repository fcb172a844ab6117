/*
 * Hands the user's Mojios to the fragment that requested them. A 2xx passes only the data list
 * taken out of the ListResponse body; that list is null when the body or its data is missing. Any
 * other code below 500 passes the call and the response. A 5xx or a failed call reaches only the
 * fragment's retry dialog in BaseCallback.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.response.ListResponse
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the user's Mojios (devices) to the listener.
 */
class GetMojiosCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<ListResponse<Mojio>>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : GetMojiosCallback.Listener {

    override fun onResponseSuccess(call: Call<ListResponse<Mojio>>, response: Response<ListResponse<Mojio>>) {
        listener.onApiGetMojiosSuccess(response.body()?.data)
    }

    override fun onResponseError(call: Call<ListResponse<Mojio>>, response: Response<ListResponse<Mojio>>) {
        listener.onApiGetMojiosError(call, response)
    }

    interface Listener {
        fun onApiGetMojiosSuccess(mojios: List<Mojio>?)
        fun onApiGetMojiosError(call: Call<ListResponse<Mojio>>?, response: Response<ListResponse<Mojio>>?)
    }
}
