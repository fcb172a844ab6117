// Stands in for com.google.android.gms.maps.StreetViewPanorama (play-services-maps), whose library
// needs the device's Google Play services app and Google's imagery servers, which this host lacks.
// Keeps the position the app asks for; its StreetViewPanoramaView shows it as text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/** A street view panorama. Handed to OnStreetViewPanoramaReadyCallback. */
public class StreetViewPanorama {
    private final StreetViewPanoramaView view;
    private StreetViewPanoramaLocation location;

    StreetViewPanorama(StreetViewPanoramaView view) {
        this.view = view;
    }

    public void setPosition(LatLng position) {
        location = position == null ? null : new StreetViewPanoramaLocation(position, null);
        view.invalidate();
    }

    /** The place set with setPosition, or null. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }
}
