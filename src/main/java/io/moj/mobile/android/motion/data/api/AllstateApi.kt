package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.data.model.allstate.AllstateServiceCredits
import io.moj.mobile.android.motion.data.model.allstate.AllstateServiceRequestInfo
import io.moj.mobile.android.motion.data.model.allstate.AllstateTowDestination
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Roadside assistance (Allstate), on the services host. Requests carry the user's access token;
 * the server knows the user's devices and requests by it.
 */
interface AllstateApi {

    /** Whether roadside help can be sent to the point. */
    @GET("allstate/availability")
    fun getAvailability(@Query("lat") lat: Float, @Query("lng") lng: Float): Call<Boolean>

    /**
     * The roadside account of a device. 204 (no body) while the account is still being looked up:
     * ask again a little later.
     */
    @GET("allstate/credits")
    fun getCredits(@Query("mojioId") mojioId: String?): Call<AllstateServiceCredits>

    /** The user's requests that are not finished, newest first. */
    @GET("allstate/services")
    fun getActiveServices(): Call<List<AllstateActiveRequestResponse>>

    /**
     * Sends a roadside request for the device of [request] (its mojioId): it uses one of the
     * device's credits and answers the new request (NEW_JOB).
     */
    @POST("allstate/services")
    fun sendServiceRequest(@Body request: AllstateServiceRequestInfo): Call<AllstateActiveRequestResponse>

    /** One request, in the state it has reached. */
    @GET("allstate/services/{id}")
    fun getServices(@Path("id") requestId: String?): Call<AllstateActiveRequestResponse>

    /** Cancels a request that is not finished; answers it, now CANCELLED. */
    @DELETE("allstate/services/{id}")
    fun cancelRequest(@Path("id") requestId: String): Call<AllstateActiveRequestResponse>

    /** Repair shops around the point, nearest first. */
    @GET("allstate/towdestinations")
    fun getTowDestinations(
        @Query("mojioId") mojioId: String?,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double
    ): Call<List<AllstateTowDestination>>
}
