/*
 * Keeps trip data in sync between a remote source and local stores, returning Result values rather
 * than throwing. fetchTripAndCache stores each trip it fetches remotely, so getTripByIdFlow can
 * then serve that trip from the local flow. Tag changes go to the remote source first, and only
 * after that succeeds is the trip re-fetched and its tags copied into the matching timeline entry.
 */
package io.moj.mobile.android.motion.migration.domain

import io.moj.java.sdk.Resource
import io.moj.java.sdk.model.Trip
import io.moj.java.sdk.model.values.SpeedingViolation
import io.moj.mobile.android.motion.migration.data.TimelineLocalDataSource
import io.moj.mobile.android.motion.migration.data.TripLocalDataSource
import io.moj.mobile.android.motion.migration.data.TripRemoteDataSource
import io.moj.mobile.android.motion.migration.domain.model.Error
import io.moj.mobile.android.motion.migration.domain.model.Result
import io.moj.mobile.android.motion.util.extension.updateTimelineTagsForTrip

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class TripRepository(
    private val tripLocalDataSource: TripLocalDataSource,
    private val tripRemoteDataSource: TripRemoteDataSource,
    private val timelineLocalDataSource: TimelineLocalDataSource // needed for tag sync
) {

    suspend fun getSpeedingViolations(
        vehicleId: String,
        tripId: String
    ): Result<List<SpeedingViolation>, Error> {
        return try {
            // A null response becomes an empty list, so a success always carries a list; any
            // exception becomes a GeneralError.
            val result = tripRemoteDataSource.getSpeedingViolations(
                vehicleId,
                tripId
            )?.toList() ?: listOf()
            Result.success(result)
        } catch (e: Exception) {
            Result.failure(Error.GeneralError(e))
        }
    }

    suspend fun getTripByIdFlow(tripId: String, useCache: Boolean = true): Flow<Result<Trip, Error>> {
        // With useCache false the cache is not read, which forces a remote fetch even when a
        // cached trip exists.
        val cached = if (useCache) tripLocalDataSource.getCachedTrip(tripId) else null
        if (cached == null) {
            try {
                fetchTripAndCache(tripId)
            } catch (e: Exception) {
                return flowOf(Result.failure(Error.GeneralError(e)))
            }
        }
        // Reached after a cache hit or a successful fetch; every trip the local flow emits is
        // wrapped as a success.
        return tripLocalDataSource.getLocalTripByIdFlow(tripId).map { trip -> Result.success(trip) }
    }

    suspend fun addTripTag(vehicleId: String, tripId: String, tag: String): Result<Any, Error> {
        // Step 1: send the tag to the remote source
        try {
            tripRemoteDataSource.addTripTag(Resource.VEHICLE.path, vehicleId, Resource.TRIP.path, tripId, tag)
        } catch (e: Exception) {
            return Result.failure(Error.GeneralError(e))
        }
        // Step 2: Re-fetch trip, update trip cache, update timeline entry's tag set
        try {
            val trip = fetchTripAndCache(tripId)
            // If the trip has no timeline entry, nothing is updated here, but the refreshed trip
            // is still cached.
            timelineLocalDataSource.getTimelineItem(tripId)?.let { entry ->
                entry.updateTimelineTagsForTrip(trip.tags)
                timelineLocalDataSource.storeTimelineItem(entry)
            }
        } catch (_: Exception) {
            // Tag write succeeded; failures while refreshing local data are ignored.
        }
        return Result.success(Any())
    }

    suspend fun removeTripTag(vehicleId: String, tripId: String, tag: String): Result<Any, Error> {
        try {
            tripRemoteDataSource.removeTripTag(Resource.VEHICLE.path, vehicleId, Resource.TRIP.path, tripId, tag)
        } catch (e: Exception) {
            return Result.failure(Error.GeneralError(e))
        }
        // As in addTripTag, a failed refresh is swallowed, so success is reported once the remote
        // removal succeeds.
        try {
            val trip = fetchTripAndCache(tripId)
            timelineLocalDataSource.getTimelineItem(tripId)?.let { entry ->
                entry.updateTimelineTagsForTrip(trip.tags)
                timelineLocalDataSource.storeTimelineItem(entry)
            }
        } catch (_: Exception) {}
        return Result.success(Any())
    }

    private suspend fun fetchTripAndCache(tripId: String): Trip {
        // The trip is stored before it is returned; exceptions from either call reach the caller.
        return tripRemoteDataSource.getTripById(tripId).also { tripLocalDataSource.storeTrip(it) }
    }
}
