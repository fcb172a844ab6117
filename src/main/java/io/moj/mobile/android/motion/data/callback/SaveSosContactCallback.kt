package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener whether an SOS contact was added or changed; the refusal (a 400 with the
 * field's error, a 403 for a number outside the service's country) is the listener's to show.
 */
class SaveSosContactCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<SosContact>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : SaveSosContactCallback.Listener {

    override fun onResponseSuccess(call: Call<SosContact>, response: Response<SosContact>) {
        listener.onApiSaveContactSuccess(response.body() ?: SosContact())
    }

    override fun onResponseError(call: Call<SosContact>, response: Response<SosContact>) {
        listener.onApiSaveContactError(call, response)
    }

    interface Listener {
        fun onApiSaveContactSuccess(contact: SosContact)
        fun onApiSaveContactError(call: Call<SosContact>, response: Response<SosContact>?)
    }
}
