// Stands in for com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback (play-services-maps),
// whose library needs the device's Google Play services app, which this host lacks.
package com.google.android.gms.maps;

/** Called on the main thread once a StreetViewPanoramaView's panorama can be used. */
public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
