/*
 * Reports the save of a vehicle's notification settings to a listener that is also a BaseFragment.
 * Its Listener takes its methods from a Java interface, so each implementer chooses how nullable
 * the values are.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Tells the listener whether a vehicle's notification settings were saved.
 */
class UpdateVehicleNotificationSettingsCallback<T>(
    private val listener: T,
    requestCode: Int,
    sendToBackground: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<MessageResponse>(listener, requestCode, sendToBackground, timeoutEvent)
        where T : BaseFragment, T : UpdateVehicleNotificationSettingsCallback.Listener {

    override fun onResponseSuccess(call: Call<MessageResponse>, response: Response<MessageResponse>) {
        // A null body becomes an empty MessageResponse, so the listener always receives a non-null
        // value.
        listener.onApiUpdateVehicleNotificationSettingsSuccess(response.body() ?: MessageResponse())
    }

    override fun onResponseError(call: Call<MessageResponse>, response: Response<MessageResponse>) {
        listener.onApiUpdateVehicleNotificationSettingsError(call, response)
    }

    interface Listener : UpdateVehicleNotificationSettingsListener
}
