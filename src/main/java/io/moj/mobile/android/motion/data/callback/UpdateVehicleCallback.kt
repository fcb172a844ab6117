/*
 * Reports a vehicle update to a listener that is also a BaseFragment. Only BaseCallback's success
 * and error-response hooks are overridden here.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the updated vehicle to the listener.
 */
class UpdateVehicleCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<Vehicle>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : UpdateVehicleCallback.Listener {

    override fun onResponseSuccess(call: Call<Vehicle>, response: Response<Vehicle>) {
        // The body is passed as is and may be null, so the listener must handle a success with no
        // vehicle.
        listener.onApiUpdateVehicleSuccess(response.body())
    }

    override fun onResponseError(call: Call<Vehicle>, response: Response<Vehicle>) {
        // Call and response go through unchanged for the listener to read.
        listener.onApiUpdateVehicleError(call, response)
    }

    interface Listener {
        fun onApiUpdateVehicleSuccess(vehicle: Vehicle?)
        fun onApiUpdateVehicleError(call: Call<Vehicle>?, response: Response<Vehicle>?)
    }
}
