// Stands in for com.google.android.gms.location.LocationSettingsResponse (play-services-location),
// whose library needs the device's Google Play services app, which this host lacks. The successful
// answer of a location-settings check.
package com.google.android.gms.location;

/** Location settings are satisfied. */
public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
