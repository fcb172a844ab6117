// Stands in for com.google.android.libraries.places.api.net.PlacesClient (Places SDK), which asks
// Google's Places servers, which this host lacks. Made by Places.createClient; the stand-in asks the
// app's stand-in backend over HTTP instead (see Places for the paths).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/** Looks places up. Listeners of the returned Tasks are called on the main thread. */
public interface PlacesClient {
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
