package io.moj.mobile.android.motion.data.callback

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the value of one storage key, read from its JSON as [itemClass], to the listener (null
 * when there is none or it doesn't parse). The listener must be the requesting fragment.
 */
class GetStorageItemCallback<I>(
    private val listener: Listener<I>,
    private val itemClass: Class<I>,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<String>(listener as BaseFragment, requestCode, isUserTriggered, timeoutEvent) {

    override fun onResponseSuccess(call: Call<String>, response: Response<String>) {
        val item = try {
            response.body()?.let { Gson().fromJson(it, itemClass) }
        } catch (e: JsonSyntaxException) {
            null
        }
        listener.onApiGetStorageItemSuccess(item)
    }

    override fun onResponseError(call: Call<String>, response: Response<String>) {
        // A 404 is a key that holds no value yet: there is none.
        if (response.code() == 404) listener.onApiGetStorageItemSuccess(null)
        else listener.onApiGetStorageItemError(call, response)
    }

    interface Listener<I> {
        fun onApiGetStorageItemSuccess(item: I?)
        fun onApiGetStorageItemError(call: Call<String>?, response: Response<String>?)
    }
}
