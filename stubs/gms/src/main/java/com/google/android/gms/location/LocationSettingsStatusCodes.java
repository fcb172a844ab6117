// Stands in for com.google.android.gms.location.LocationSettingsStatusCodes (play-services-location),
// whose library needs the device's Google Play services app, which this host lacks. Same values.
package com.google.android.gms.location;

/** Status codes of a location-settings check. */
public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
