/*
 * Wraps a places data source in coroutines that run each lookup on the IO dispatcher and report
 * results to a listener on the main thread. Each public method starts its own coroutine on a new
 * main-dispatcher scope and returns that Job. Exceptions are caught with runCatching and become
 * error callbacks instead of being thrown. The batch lookup updates the predictions it is given
 * and then reports that same list.
 */
package io.moj.mobile.android.motion.data.feature.places

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.maps.android.SphericalUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlacesRepository(
    private val context: Context,
    private val listener: PlacesRepositoryListener,
    private val dataSource: PlacesDataSource = PlacesDataSource(context),
) {
    /**
     * Callbacks arrive on the main dispatcher; batch lookups have only a success callback, so
     * their failures are never reported as errors.
     */
    interface PlacesRepositoryListener {
        fun onAutoCompletePredictionSuccess(addresses: List<AutocompletePrediction>)
        fun onAutoCompletePredictionError(error: String)
        fun onPlaceLookupSuccess(place: Place)
        fun onPlaceLookupError(error: String)
        fun onBatchPlaceLookupSuccess(places: List<WrappedAutocompletePrediction>)
    }

    fun fetchAutoCompletePredictions(
        query: String,
        latLng: LatLng,
    ) = CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) {
            // The exception is captured inside the IO context, so fold and the listener calls run
            // back on Main.
            runCatching {
                dataSource.fetchAutoCompletePredictions(query, latLng)
            }
        }.fold(
            onSuccess = {
                if (it.isNullOrEmpty()) {
                    listener.onAutoCompletePredictionError("No Results for $query")
                } else {
                    listener.onAutoCompletePredictionSuccess(it)
                }
            },
            onFailure = {
                listener.onAutoCompletePredictionError(it.message ?: it.toString())
            },
        )
    }

    fun fetchPlace(placeId: String) = CoroutineScope(Dispatchers.Main).launch {
        withContext(Dispatchers.IO) {
            runCatching {
                dataSource.fetchPlace(placeId)
            }
        }.fold(
            onSuccess = {
                if (it == null) {
                    listener.onPlaceLookupError("Unable to fetch Place for $placeId")
                } else {
                    listener.onPlaceLookupSuccess(it)
                }
            },
            onFailure = {
                listener.onPlaceLookupError(it.message ?: it.toString())
            },
        )
    }

    fun batchPlaces(places: List<WrappedAutocompletePrediction>, distanceOrigin: LatLng) =
        CoroutineScope(Dispatchers.Main).launch {
            // Resolves each prediction's location and its distance from the origin, in place
            withContext(Dispatchers.IO) {
                // Lookups run one after another; a prediction with no placeId, no Place found or a
                // failed lookup keeps its previous latLng and distance.
                places.forEach { wrappedPrediction ->
                    val place = wrappedPrediction.placeId?.let {
                        // getOrNull keeps one failed lookup from stopping the remaining
                        // predictions.
                        runCatching { dataSource.fetchPlace(it) }.getOrNull()
                    }

                    place?.let { place ->
                        wrappedPrediction.latLng = place.latLng
                        // The distance comes from SphericalUtil and is measured in meters.
                        wrappedPrediction.distance =
                            SphericalUtil.computeDistanceBetween(place.latLng, distanceOrigin)
                    }
                }
            }

            // This runs after every lookup has finished, even if all of them failed.
            listener.onBatchPlaceLookupSuccess(places)
        }
}
