// Stands in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps), whose library
// needs the device's Google Play services app, which this host lacks.
package com.google.android.gms.maps;

/** Called on the main thread once a MapView's or SupportMapFragment's map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
