// Stands in for com.google.android.gms.location.LocationRequest (play-services-location), whose
// library needs the device's Google Play services app, which this host lacks. The app only uses it
// to describe a location-settings check.
package com.google.android.gms.location;

/** What location updates are wanted. */
public final class LocationRequest {
    private int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        this.numUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
