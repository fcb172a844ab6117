package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.model.stream.ActivityObject
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands the vehicles' activity stream to the listener. Errors are dropped.
 */
class GetVehicleActivitiesCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false,
    timeoutEvent: Event = Event.TIMEOUT
) : BaseCallback<ListResponse<ActivityObject>>(listener, requestCode, isUserTriggered, timeoutEvent)
        where T : BaseFragment, T : GetVehicleActivitiesCallback.Listener {

    override fun onResponseSuccess(call: Call<ListResponse<ActivityObject>>, response: Response<ListResponse<ActivityObject>>) {
        listener.onApiGetVehicleActivitiesSuccess(response.body()?.data)
    }

    override fun onResponseError(call: Call<ListResponse<ActivityObject>>, response: Response<ListResponse<ActivityObject>>) {
        // The listener only takes the activities; an error leaves the last ones shown.
    }

    interface Listener {
        fun onApiGetVehicleActivitiesSuccess(activities: List<ActivityObject>?)
    }
}
