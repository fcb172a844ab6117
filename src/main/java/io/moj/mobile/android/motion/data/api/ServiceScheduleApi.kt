package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.ServiceSchedule
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Vehicle maintenance schedules.
 */
interface ServiceScheduleApi {

    /** The vehicle's schedule, with the intervals the user completed marked. */
    @GET("vehicles/{id}/serviceschedule")
    fun getServiceSchedules(@Path("id") vehicleId: String): Call<ServiceSchedule>
}
