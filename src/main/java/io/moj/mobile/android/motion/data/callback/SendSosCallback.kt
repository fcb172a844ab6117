package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener whether an SOS went out to the user's contacts. A refusal (no contacts, an
 * unknown vehicle, a number outside the service's country) is the listener's to show.
 */
class SendSosCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Void>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : SendSosCallback.Listener {

    override fun onResponseSuccess(call: Call<Void>, response: Response<Void>) {
        listener.onApiSendSosSuccess(requestCode, response)
    }

    override fun onResponseError(call: Call<Void>, response: Response<Void>) {
        listener.onApiSendSosError(requestCode, response)
    }

    interface Listener {
        fun onApiSendSosSuccess(requestCode: Int, response: Response<Void>?)
        fun onApiSendSosError(requestCode: Int, response: Response<Void>?)
    }
}
