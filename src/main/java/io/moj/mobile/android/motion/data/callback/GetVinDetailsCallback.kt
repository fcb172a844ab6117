package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.values.VinDetails
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands a vehicle's decoded VIN (year, make, model, ...) to the listener; a vehicle whose VIN is
 * unknown or not decoded answers an error.
 */
class GetVinDetailsCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<VinDetails>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : GetVinDetailsCallback.Listener {

    override fun onResponseSuccess(call: Call<VinDetails>, response: Response<VinDetails>) {
        listener.onApiGetVinDetailsSuccess(response.body())
    }

    override fun onResponseError(call: Call<VinDetails>, response: Response<VinDetails>) {
        listener.onApiGetVinDetailsError(call, response)
    }

    interface Listener {
        fun onApiGetVinDetailsSuccess(vinDetails: VinDetails?)
        fun onApiGetVinDetailsError(call: Call<VinDetails>?, response: Response<VinDetails>?)
    }
}
