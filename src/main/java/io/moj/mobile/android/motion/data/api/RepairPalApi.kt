package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.Appointment
import io.moj.mobile.android.motion.data.model.repairpal.DtcDescription
import io.moj.mobile.android.motion.data.model.repairpal.ServiceDescription
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * RepairPal shops and repair estimates, and the service appointments booked at the shops.
 */
interface RepairPalApi {

    /** The shops that service the vehicle [vin], nearest to the point first. */
    @GET("repairpal/services")
    fun getServices(@Query("vin") vin: String, @Query("lat") latitude: Double, @Query("lng") longitude: Double): Call<List<ServiceDescription>>

    /** What the trouble code [code] means for the vehicle [vin], with the repairs and their estimates. */
    @GET("repairpal/dtcs/{code}")
    fun getDtcDescription(@Path("code") code: String, @Query("vin") vin: String): Call<DtcDescription>

    /** The user's appointments, newest first, [take] of them after the first [skip]. */
    @GET("repairpal/appointments")
    fun getAppointments(@Query("skip") skip: Int, @Query("take") take: Int): Call<List<Appointment>>
}
