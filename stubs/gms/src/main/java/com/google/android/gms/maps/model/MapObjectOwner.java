// Stand-in plumbing, no such type in play-services-maps (whose library needs the device's Google Play
// services app, which this host lacks): how a marker or shape tells the stand-in GoogleMap that drew
// it that it changed, was removed, or wants its info window. Not for app code.
package com.google.android.gms.maps.model;

/** The map a marker or shape belongs to. */
public interface MapObjectOwner {
    void onMapObjectChanged();

    void onMapObjectRemoved(Object mapObject);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
