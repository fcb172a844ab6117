package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.ui.BaseFragment
import retrofit2.Call
import retrofit2.Response

/**
 * Hands a vehicle's service schedule to the listener.
 */
class GetServiceScheduleCallback<T>(
    private val listener: T,
    requestCode: Int,
    isUserTriggered: Boolean = false
) : BaseCallback<ServiceSchedule>(listener, requestCode, isUserTriggered)
        where T : BaseFragment, T : GetServiceScheduleCallback.Listener {

    override fun onResponseSuccess(call: Call<ServiceSchedule>, response: Response<ServiceSchedule>) {
        listener.onApiGetServiceScheduleSuccess(response.body())
    }

    override fun onResponseError(call: Call<ServiceSchedule>, response: Response<ServiceSchedule>) {
        listener.onApiGetServiceScheduleError(call, response)
    }

    /** The listener hears of a server error too (to stop its loading state); the fragment offers a retry. */
    override fun onResponseServerError(call: Call<ServiceSchedule>, response: Response<ServiceSchedule>) {
        listener.onApiGetServiceScheduleError(call, response)
        super.onResponseServerError(call, response)
    }

    /** The listener hears of a failure with no response (null); the fragment offers a retry. */
    override fun onResponseFailure(call: Call<ServiceSchedule>, t: Throwable) {
        listener.onApiGetServiceScheduleError(call, null)
        super.onResponseFailure(call, t)
    }

    interface Listener {
        fun onApiGetServiceScheduleSuccess(serviceSchedule: ServiceSchedule?)
        fun onApiGetServiceScheduleError(call: Call<ServiceSchedule>?, response: Response<ServiceSchedule>?)
    }
}
