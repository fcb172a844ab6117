package io.moj.mobile.android.motion.data.api

import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.TripExportRequest
import io.moj.mobile.android.motion.data.model.VehicleAggregate
import io.moj.mobile.android.motion.data.model.VehicleStatistics
import io.moj.mobile.android.motion.data.model.WifiUsageStatistics
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's own endpoints on the legacy REST host (environment.apiUrl): the user's geofences, in
 * the app's model (a circle or a polygon, the vehicles it watches, its alerts); the vehicle status
 * figures (battery voltage by day, fuel estimate, hotspot data use); the trip export.
 */
interface MotionApi {

    /** {"Data": [...]}, every geofence of the user. */
    @GET("geofences")
    fun getGeofences(): Call<DataResponse<Geofence>>

    /** Answers the geofence with its new Id. */
    @POST("geofences")
    fun createGeofence(@Body geofence: Geofence): Call<Geofence>

    @PUT("geofences/{id}")
    fun updateGeofence(@Path("id") id: String, @Body geofence: Geofence): Call<Geofence>

    @DELETE("geofences/{id}")
    fun deleteGeofence(@Path("id") id: String): Call<MessageResponse>

    /**
     * The vehicle's battery voltage, one aggregate per day of the last [days] days, oldest first:
     * {"Average" (millivolts), "Count", "endDate" (epoch millis), "units" ("MILLIVOLTS")}.
     */
    @GET("vehicles/{id}/aggregates/battery")
    fun getBatteryVoltageAggregates(@Path("id") vehicleId: String, @Query("days") days: Int): Call<List<VehicleAggregate>>

    /** What the server estimates for the vehicle: {"estimatedFuelVolume": Volume}. */
    @GET("vehicles/{id}/statistics")
    fun getVehicleStatistics(@Path("id") vehicleId: String): Call<VehicleStatistics>

    /** The data the device's Wi-Fi hotspot used and has left in the current billing period. */
    @GET("mojios/{id}/wifi/usage")
    fun getWifiUsage(@Path("id") mojioId: String): Call<WifiUsageStatistics>

    /**
     * E-mails the user a report of the trips the request names; 400 with the ModelStateError
     * message when there is nothing to export.
     */
    @POST("users/{id}/trips/export")
    fun exportTrips(@Path("id") userId: String, @Body request: TripExportRequest): Call<MessageResponse>
}
