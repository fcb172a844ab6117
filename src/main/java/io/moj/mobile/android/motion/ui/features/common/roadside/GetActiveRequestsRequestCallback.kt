/*
 * Passes the body of a 2xx response, which may be null, to the weakly held listener. A non-2xx
 * response gives onApiActiveRequestError.
 */
package io.moj.mobile.android.motion.ui.features.common.roadside

import android.content.Context
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.util.weak
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the user's unfinished roadside requests (already stored by the persisting callback that
 * wraps this one) to the listener, which is held weakly.
 */
class GetActiveRequestsRequestCallback(
    listener: CallbackListener,
    context: Context?,
    screenName: String?
) : LoggingCallback<List<AllstateActiveRequestResponse>>(context, screenName) {

    interface CallbackListener {
        fun onApiActiveRequestSuccess(response: List<AllstateActiveRequestResponse>?)
        fun onApiActiveRequestError()
    }

    private val listener by weak(listener)

    override fun onCallbackResponse(call: Call<List<AllstateActiveRequestResponse>>, response: Response<List<AllstateActiveRequestResponse>>) {
        if (response.isSuccessful) {
            listener?.onApiActiveRequestSuccess(response.body())
        } else {
            listener?.onApiActiveRequestError()
        }
    }

    override fun onCallbackFailure(call: Call<List<AllstateActiveRequestResponse>>, t: Throwable) {
        // A call that was cancelled on purpose is not reported as an error, so a screen that
        // cancels its call when it leaves hears nothing. Any other failure is reported to the
        // listener, if it still exists.
        if (!call.isCanceled) {
            listener?.onApiActiveRequestError()
        }
    }
}
