// Stands in for com.google.android.gms.maps.CameraUpdate (play-services-maps), whose library needs
// the device's Google Play services app, which this host lacks. A camera move to be computed
// against the map's current camera, size and padding when moveCamera/animateCamera applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move. Made by CameraUpdateFactory. */
public final class CameraUpdate {
    interface Transform {
        CameraPosition apply(CameraPosition current, Projection frame);
    }

    final Transform transform;
    private final String description;

    CameraUpdate(String description, Transform transform) {
        this.description = description;
        this.transform = transform;
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + "}";
    }
}
