package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.parking.ParkingExtensionRequest
import io.moj.mobile.android.motion.data.model.parking.ParkingPop
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation
import io.moj.mobile.android.motion.data.model.parking.ParkingReservationRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Parking search and reservations, on the services host. Times are epoch millis.
 */
interface ParkingApi {

    /** The car parks near the point with room from [start] to [end], nearest first. */
    @GET("parking/pops")
    fun searchParking(
        @Query("lat") latitude: Double,
        @Query("lng") longitude: Double,
        @Query("start") start: Long,
        @Query("end") end: Long
    ): Call<List<ParkingPop>>

    /** The user's reservations, latest start first. */
    @GET("parking/reservations")
    fun getReservations(): Call<List<ParkingReservation>>

    @GET("parking/reservations/{id}")
    fun getReservation(@Path("id") id: String): Call<ParkingReservation>

    /** Books a space; 402 without a valid payment card, 409 when the car park is full then. */
    @POST("parking/reservations")
    fun createReservation(@Body request: ParkingReservationRequest): Call<ParkingReservation>

    /** New times for a reservation that has not started yet. */
    @PUT("parking/reservations/{id}")
    fun changeReservation(@Path("id") id: String, @Body request: ParkingReservationRequest): Call<ParkingReservation>

    /** Cancels a reservation that has not started yet. */
    @DELETE("parking/reservations/{id}")
    fun cancelReservation(@Path("id") id: String): Call<Void>

    /** More time for a running reservation; answers the reservation that replaces it. */
    @POST("parking/reservations/{id}/extension")
    fun extendReservation(@Path("id") id: String, @Body request: ParkingExtensionRequest): Call<ParkingReservation>
}
