/*
 * Reports a push observer update to a listener that is also a BaseFragment. Only BaseCallback's
 * success and error-response hooks are overridden.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.push.Observer
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener whether the push observer was registered.
 */
class UpdateObserverCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Observer>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : UpdateObserverCallback.Listener {

    override fun onResponseSuccess(call: Call<Observer>, response: Response<Observer>) {
        // The returned Observer is dropped; the listener hears only that the call succeeded.
        listener.onUpdateObserverSuccess()
    }

    override fun onResponseError(call: Call<Observer>, response: Response<Observer>) {
        // Call and response reach the listener unchanged, so it can read the status and error body
        // itself.
        listener.onUpdateObserverError(call, response)
    }

    interface Listener {
        fun onUpdateObserverSuccess()
        fun onUpdateObserverError(call: Call<Observer>?, response: Response<Observer>?)
    }
}
