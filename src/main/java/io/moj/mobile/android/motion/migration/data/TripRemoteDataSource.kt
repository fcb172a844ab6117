package io.moj.mobile.android.motion.migration.data

import android.content.Context
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.values.SpeedingViolation
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.util.LocalTimeUtils
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.awaitResponse

/**
 * The server's trips: a trip by id and its speeding stretches (V3 API), and tags added to or
 * removed from a nested resource such as a vehicle's trip (REST API). Every call throws on a
 * network failure or a non-2xx answer (HttpException); the server time is taken from each answer.
 */
class TripRemoteDataSource(
    private val context: Context,
    private val mojioClient: MojioClient
) {

    suspend fun getSpeedingViolations(vehicleId: String, tripId: String): List<SpeedingViolation>? =
        execute(v3().getTripSpeedingViolations(vehicleId, tripId))

    suspend fun getTripById(tripId: String): Trip =
        execute(v3().getVehicleTrip(tripId)) ?: throw IllegalStateException("Trip $tripId came back empty")

    /** Adds tag to {resource}/{id}/{subResource}/{subId}; answers the tags it now has. */
    suspend fun addTripTag(resource: String, id: String, subResource: String, subId: String, tag: String): List<String>? =
        execute(rest().addTag(resource, id, subResource, subId, tag))

    /** Removes tag from {resource}/{id}/{subResource}/{subId}; answers the tags left. */
    suspend fun removeTripTag(resource: String, id: String, subResource: String, subId: String, tag: String): List<String>? =
        execute(rest().removeTag(resource, id, subResource, subId, tag))

    private fun v3() = mojioClient.restV3 ?: throw IllegalStateException("The V3 API is not set up")

    private fun rest() = mojioClient.rest() ?: throw IllegalStateException("The REST API is not set up")

    private suspend fun <T> execute(call: Call<T>): T? {
        val response = call.awaitResponse()
        LocalTimeUtils.synchronizeServerTime(context, response)
        if (!response.isSuccessful) throw HttpException(response)
        return response.body()
    }
}
