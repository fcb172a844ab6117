/*
 * Delivers the result of a request for one full fuel-API vehicle to a fragment that implements
 * Listener. BaseCallback sorts the response into success or error, and the request is always
 * flagged as user-triggered.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleFull
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

class FuelGetVehicleCallback<T>(private val listener: T, requestCode: Int) :
    BaseCallback<FuelVehicleFull>(listener, requestCode, isUserTriggered = true) where T : BaseFragment, T : FuelGetVehicleCallback.Listener {
    override fun onResponseSuccess(call: Call<FuelVehicleFull>?, response: Response<FuelVehicleFull>?) {
        // The listener receives null when there is no response or body.
        listener.onApiGetVehicleSuccess(response?.body())
    }

    override fun onResponseError(call: Call<FuelVehicleFull>?, response: Response<FuelVehicleFull>?) {
        listener.onApiGetVehicleError(call, response)
    }

    interface Listener {
        fun onApiGetVehicleSuccess(decodeResponse: FuelVehicleFull?)
        fun onApiGetVehicleError(call: Call<FuelVehicleFull>?, response: Response<FuelVehicleFull>?)
    }
}
