package io.moj.mobile.android.motion.data.feature.places

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.util.extension.app
import org.koin.android.ext.android.get

/**
 * Blocking Places lookups through the PlacesClient of the app's GoogleApiClientHelper. They wait
 * for the answer, so they must run off the main thread (PlacesRepository runs them on the IO
 * dispatcher); a failed lookup throws.
 */
class PlacesDataSource(private val context: Context) {

    /**
     * One session for the predictions of this screen and the place picked from them.
     */
    private val sessionToken = AutocompleteSessionToken.newInstance()

    private val placesClient: PlacesClient
        get() = context.app.get<GoogleApiClientHelper>().getPlacesClient()
            ?: throw IllegalStateException("Places is not available")

    /**
     * Predictions for the query, biased to a square of about 2 × [BIAS_DEGREES] degrees around
     * latLng, which is also the origin of their distances.
     */
    fun fetchAutoCompletePredictions(query: String, latLng: LatLng): List<AutocompletePrediction>? {
        val bias = RectangularBounds.newInstance(
            LatLng(latLng.latitude - BIAS_DEGREES, latLng.longitude - BIAS_DEGREES),
            LatLng(latLng.latitude + BIAS_DEGREES, latLng.longitude + BIAS_DEGREES)
        )
        val request = FindAutocompletePredictionsRequest.builder()
            .setQuery(query)
            .setOrigin(latLng)
            .setLocationBias(bias)
            .setSessionToken(sessionToken)
            .build()
        return Tasks.await(placesClient.findAutocompletePredictions(request)).autocompletePredictions
    }

    /**
     * The place's id, name, address and position.
     */
    fun fetchPlace(placeId: String): Place? {
        val request = FetchPlaceRequest.builder(placeId, PLACE_FIELDS)
            .setSessionToken(sessionToken)
            .build()
        return Tasks.await(placesClient.fetchPlace(request)).place
    }

    companion object {
        private const val BIAS_DEGREES = 0.5
        private val PLACE_FIELDS = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)
    }
}
