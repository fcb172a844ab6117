// Stands in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
// (Places SDK), which is sent to Google's Places servers, which this host lacks. The stand-in sends
// the query and a point (the origin, else the location bias's centre) to the stand-in backend.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationBias;

/** An autocomplete query. */
public final class FindAutocompletePredictionsRequest {
    private final String query;
    private final LatLng origin;
    private final LocationBias locationBias;
    private final AutocompleteSessionToken sessionToken;

    private FindAutocompletePredictionsRequest(Builder builder) {
        query = builder.query;
        origin = builder.origin;
        locationBias = builder.locationBias;
        sessionToken = builder.sessionToken;
    }

    public static FindAutocompletePredictionsRequest newInstance(String query) {
        return builder().setQuery(query).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public LatLng getOrigin() {
        return origin;
    }

    public LocationBias getLocationBias() {
        return locationBias;
    }

    public AutocompleteSessionToken getSessionToken() {
        return sessionToken;
    }

    /**
     * Unlike the Places SDK builder, this one has no setCountries, setTypeFilter,
     * setLocationRestriction or setCancellationToken, so a request built here carries only a
     * query, an origin, a location bias and a session token.
     */
    public static final class Builder {
        private String query;
        private LatLng origin;
        private LocationBias locationBias;
        private AutocompleteSessionToken sessionToken;

        private Builder() {
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setOrigin(LatLng origin) {
            this.origin = origin;
            return this;
        }

        public Builder setLocationBias(LocationBias locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
