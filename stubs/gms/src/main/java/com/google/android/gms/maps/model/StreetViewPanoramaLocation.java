// Stands in for com.google.android.gms.maps.model.StreetViewPanoramaLocation (play-services-maps),
// whose library needs the device's Google Play services app and Google's servers, which this host
// lacks. Just the position the panorama was set to.
package com.google.android.gms.maps.model;

/** Where a street view panorama is. */
public class StreetViewPanoramaLocation {
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }
}
