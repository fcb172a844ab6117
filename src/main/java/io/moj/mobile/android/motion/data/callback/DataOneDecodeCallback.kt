/*
 * Routes the result of a DataOne decode request to a fragment that implements Listener.
 * BaseCallback sorts each response into success or error, and each outcome goes straight to the
 * matching Listener method. Every request is flagged as user-triggered.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.dataone.DataOneDecodeResponse
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

class DataOneDecodeCallback<T>(private val listener: T, requestCode: Int) :
    BaseCallback<DataOneDecodeResponse>(listener, requestCode, isUserTriggered = true) where T : BaseFragment, T : DataOneDecodeCallback.Listener {
    override fun onResponseSuccess(call: Call<DataOneDecodeResponse>?, response: Response<DataOneDecodeResponse>?) {
        // The listener receives null when there is no response or no body.
        listener.onApiDecodeSuccess(response?.body())
    }

    override fun onResponseError(call: Call<DataOneDecodeResponse>?, response: Response<DataOneDecodeResponse>?) {
        listener.onApiDecodeError(call, response)
    }

    interface Listener {
        fun onApiDecodeSuccess(decodeResponse: DataOneDecodeResponse?)
        fun onApiDecodeError(call: Call<DataOneDecodeResponse>?, response: Response<DataOneDecodeResponse>?)
    }
}
