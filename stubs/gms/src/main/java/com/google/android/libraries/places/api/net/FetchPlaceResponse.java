// Stands in for com.google.android.libraries.places.api.net.FetchPlaceResponse (Places SDK), which
// comes from Google's Places servers, which this host lacks.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

/** The details of one place. */
public final class FetchPlaceResponse {
    private final Place place;

    private FetchPlaceResponse(Place place) {
        this.place = place;
    }

    public static FetchPlaceResponse newInstance(Place place) {
        return new FetchPlaceResponse(place);
    }

    public Place getPlace() {
        return place;
    }
}
