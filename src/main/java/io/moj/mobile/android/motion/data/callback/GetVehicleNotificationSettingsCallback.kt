/*
 * Hands a vehicle's notification settings to the fragment that requested them. It calls methods
 * declared on GetVehicleNotificationSettingsListener, which Listener only extends. A 2xx without a
 * body and any other code below 500 both reach the error method. A 5xx or a failed call shows only
 * the fragment's retry dialog.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.stream.Settings
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands a vehicle's notification (activity) settings to the listener.
 */
class GetVehicleNotificationSettingsCallback<T>(
    private val listener: T,
    requestCode: Int,
    sendToBackground: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Settings>(listener, requestCode, sendToBackground, timeoutEvent)
        where T : BaseFragment, T : GetVehicleNotificationSettingsCallback.Listener {

    override fun onResponseSuccess(call: Call<Settings>, response: Response<Settings>) {
        // A success without settings is handed on as an error.
        val settings = response.body()
        if (settings != null) {
            listener.onApiGetVehicleNotificationSettingsSuccess(settings)
        } else {
            listener.onApiGetVehicleNotificationSettingsError(call, response)
        }
    }

    override fun onResponseError(call: Call<Settings>, response: Response<Settings>) {
        listener.onApiGetVehicleNotificationSettingsError(call, response)
    }

    /**
     * Listener adds nothing to the Java interface. Fragments implement this name so that the bound
     * on T holds.
     */
    interface Listener : GetVehicleNotificationSettingsListener
}
