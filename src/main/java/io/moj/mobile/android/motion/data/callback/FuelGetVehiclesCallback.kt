/*
 * Hands the outcome of a fuel-API vehicle search to a fragment that implements Listener.
 * BaseCallback splits responses into success and error, the error path forwards the raw call and
 * response, and the request is always flagged as user-triggered.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleSimple
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

class FuelGetVehiclesCallback<T>(private val listener: T, requestCode: Int) :
    BaseCallback<List<FuelVehicleSimple>>(listener, requestCode, isUserTriggered = true) where T : BaseFragment, T : FuelGetVehiclesCallback.Listener {
    override fun onResponseSuccess(call: Call<List<FuelVehicleSimple>>?, response: Response<List<FuelVehicleSimple>>?) {
        // A missing response or body reaches the listener as null, not as an empty list.
        listener.onApiGetVehiclesSuccess(response?.body())
    }

    override fun onResponseError(call: Call<List<FuelVehicleSimple>>?, response: Response<List<FuelVehicleSimple>>?) {
        listener.onApiGetVehiclesError(call, response)
    }

    interface Listener {
        fun onApiGetVehiclesSuccess(decodeResponse: List<FuelVehicleSimple>?)
        fun onApiGetVehiclesError(call: Call<List<FuelVehicleSimple>>?, response: Response<List<FuelVehicleSimple>>?)
    }
}
