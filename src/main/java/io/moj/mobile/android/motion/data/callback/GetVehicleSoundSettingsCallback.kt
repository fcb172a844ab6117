/*
 * Turns the stored JSON string into a map and hands it to the fragment that requested it. A 2xx
 * never reaches the error method: a missing body and JSON that fails to parse both give an empty
 * map. Other codes below 500 go to the error method. A 5xx or a failed call shows only the
 * fragment's retry dialog through BaseCallback.
 */
package io.moj.mobile.android.motion.data.callback

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the stored notification sounds of the user's vehicles (vehicle id to sound) to the
 * listener; an empty or unreadable value gives an empty map.
 */
class GetVehicleSoundSettingsCallback<T>(
    private val listener: T,
    requestCode: Int,
    sendToBackground: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<String>(listener, requestCode, sendToBackground, timeoutEvent)
        where T : BaseFragment, T : GetVehicleSoundSettingsCallback.Listener {

    override fun onResponseSuccess(call: Call<String>, response: Response<String>) {
        // The anonymous TypeToken subclass keeps the generic map type at runtime, so Gson builds
        // VehicleSound values instead of plain maps.
        val type = object : TypeToken<HashMap<String, VehicleSound>>() {}.type
        val sounds: HashMap<String, VehicleSound>? = try {
            response.body()?.let { Gson().fromJson<HashMap<String, VehicleSound>>(it, type) }
        } catch (e: JsonSyntaxException) {
            null
        }
        // Null here comes from a missing body, a JsonSyntaxException, or JSON that Gson reads as
        // null, such as the literal null. Each of these becomes a new, mutable empty map.
        listener.onApiGetVehicleSoundSettingsSuccess(sounds ?: HashMap())
    }

    override fun onResponseError(call: Call<String>, response: Response<String>) {
        listener.onApiGetVehicleSoundSettingsError(call, response)
    }

    interface Listener {
        fun onApiGetVehicleSoundSettingsSuccess(soundSettings: MutableMap<String, VehicleSound>)
        fun onApiGetVehicleSoundSettingsError(call: Call<String>, response: Response<String>)
    }
}
