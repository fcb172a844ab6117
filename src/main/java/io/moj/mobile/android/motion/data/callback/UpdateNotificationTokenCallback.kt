package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Simple callback that will return success or error depending on response
 *
 * @param listener Callback for success or error
 * @param requestCode Unique id for this particular callback
 * @param isUserTriggered - whether the action was triggered by the user
 */
class UpdateNotificationTokenCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Void>(listener, requestCode, isUserTriggered, timeoutEvent) where T : BaseFragment, T : UpdateNotificationTokenCallback.Listener {

    /**
     * The body is Void, so success carries no data to the listener.
     */
    override fun onResponseSuccess(call: Call<Void>, response: Response<Void>) {
        listener.onUpdateNotificationTokenSuccess()
    }

    override fun onResponseError(call: Call<Void>, response: Response<Void>) {
        listener.onUpdateNotificationTokenError(call, response)
    }

    /**
     * Server errors go to the same hook as other errors, so the listener must check the response
     * code to tell them apart.
     */
    override fun onResponseServerError(call: Call<Void>, response: Response<Void>) {
        listener.onUpdateNotificationTokenError(call, response)
    }

    interface Listener {
        fun onUpdateNotificationTokenSuccess()
        fun onUpdateNotificationTokenError(call: Call<Void>?, response: Response<Void>?)
    }
}
