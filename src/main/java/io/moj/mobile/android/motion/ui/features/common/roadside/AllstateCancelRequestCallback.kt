/*
 * Reports the outcome of cancelling one roadside request. A 2xx response passes requestId back
 * through onRequestCancelled. A non-2xx response or a call that fails gives
 * onRequestCancelingError. The response body is never read. Once the weakly held listener has been
 * collected, every outcome does nothing.
 */
package io.moj.mobile.android.motion.ui.features.common.roadside

import android.content.Context
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.util.weak
import retrofit2.Call
import retrofit2.Response

/**
 * The answer to cancelling roadside request [requestId]: the listener (held weakly) learns that it
 * was cancelled, or that cancelling failed.
 */
class AllstateCancelRequestCallback(
    context: Context?,
    private val requestId: String,
    listener: Listener,
    screenName: String?
) : LoggingCallback<AllstateActiveRequestResponse>(context, screenName) {

    interface Listener {
        fun onRequestCancelled(requestId: String)
        fun onRequestCancelingError()
    }

    /**
     * Holding the listener weakly keeps a pending cancel from holding on to its screen.
     */
    private val listener by weak(listener)

    override fun onCallbackResponse(call: Call<AllstateActiveRequestResponse>, response: Response<AllstateActiveRequestResponse>) {
        if (response.isSuccessful) {
            listener?.onRequestCancelled(requestId)
        } else {
            listener?.onRequestCancelingError()
        }
    }

    override fun onCallbackFailure(call: Call<AllstateActiveRequestResponse>, t: Throwable) {
        listener?.onRequestCancelingError()
    }
}
