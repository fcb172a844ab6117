// Stands in for com.google.android.gms.maps.model.JointType (play-services-maps), whose library
// needs the device's Google Play services app, which this host lacks. Same constant values.
package com.google.android.gms.maps.model;

/** How a polyline's vertices are joined. */
public final class JointType {
    public static final int DEFAULT = 0;
    public static final int BEVEL = 1;
    public static final int ROUND = 2;

    private JointType() {
    }
}
