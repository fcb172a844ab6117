// Stands in for com.google.android.gms.location.FusedLocationProviderApi (play-services-location),
// whose library asks the device's Google Play services app, which this host lacks.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/** The fused location provider, used through a connected GoogleApiClient. */
public interface FusedLocationProviderApi {
    /** The device's most recent known location, or null. */
    Location getLastLocation(GoogleApiClient client);
}
