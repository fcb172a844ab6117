package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.UpdatedServiceSchedule
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Vehicle maintenance schedules.
 */
interface ServiceScheduleApi {

    /** The vehicle's schedule, with the intervals the user completed marked. */
    @GET("vehicles/{id}/serviceschedule")
    fun getServiceSchedules(@Path("id") vehicleId: String): Call<ServiceSchedule>

    /** Reports the services of one interval as done; answers the schedule with it marked. */
    @POST("vehicles/{id}/serviceschedule")
    fun updateServiceSchedule(@Path("id") vehicleId: String, @Body schedule: UpdatedServiceSchedule): Call<ServiceSchedule>
}
