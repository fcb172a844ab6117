// Stands in for com.google.android.gms.maps.model.RoundCap (play-services-maps), whose library needs
// the device's Google Play services app, which this host lacks. A round polyline end.
package com.google.android.gms.maps.model;

/** A semicircle at the end of a polyline. */
public final class RoundCap extends Cap {
    public RoundCap() {
        super(2);
    }
}
