/*
 * Passes the result of a car timeline request to a fragment that implements Listener. On success
 * it unwraps the DataResponse to its data list; on error it forwards the raw call and response.
 * The caller sets whether the request is user-triggered.
 */
package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.DataResponse
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

class GetCarTimelineCallback<T>(private val listener: T, requestCode: Int, isUserTriggered: Boolean) :
    BaseCallback<DataResponse<TimelineItem>>(listener, requestCode, isUserTriggered)
        where T : BaseFragment, T : GetCarTimelineCallback.Listener {
    override fun onResponseSuccess(call: Call<DataResponse<TimelineItem>>?, response: Response<DataResponse<TimelineItem>>?) {
        // If the response, its body or its data is null, the listener receives null.
        listener.onApiGetTimelineSuccess(response?.body()?.data)
    }

    override fun onResponseError(call: Call<DataResponse<TimelineItem>>?, response: Response<DataResponse<TimelineItem>>?) {
        listener.onApiGetTimelineError(call, response)
    }

    interface Listener {
        fun onApiGetTimelineSuccess(timeline: List<TimelineItem>?)
        fun onApiGetTimelineError(call: Call<DataResponse<TimelineItem>>?, response: Response<DataResponse<TimelineItem>>?)
    }
}
