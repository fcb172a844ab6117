/*
 * Reports the outcome of a delete request to the fragment that made it, passing [requestCode] back
 * so that one listener can tell several deletes apart. A 5xx or a call with no response never
 * reaches the listener; BaseCallback shows the fragment's retry dialog instead.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener whether deleting an entity on the server succeeded; [requestCode] names
 * which delete it was.
 */
class DeleteEntityCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Void>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : DeleteEntityCallback.Listener {

    /**
     * A Void body carries no content, so the listener gets the response itself and reads only its
     * code and headers.
     */
    override fun onResponseSuccess(call: Call<Void>, response: Response<Void>) {
        listener.onApiDeleteSuccess(requestCode, response)
    }

    override fun onResponseError(call: Call<Void>, response: Response<Void>) {
        listener.onApiDeleteError(requestCode, response)
    }

    interface Listener {
        fun onApiDeleteSuccess(requestCode: Int, response: Response<Void>)
        fun onApiDeleteError(requestCode: Int, response: Response<Void>)
    }
}
