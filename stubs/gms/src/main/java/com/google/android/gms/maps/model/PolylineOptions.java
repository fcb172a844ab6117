// Stands in for com.google.android.gms.maps.model.PolylineOptions (play-services-maps), whose
// library needs the device's Google Play services app, which this host lacks. Collects what
// GoogleMap.addPolyline makes a Polyline from (defaults as the real class: 10 px, black).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings of a polyline to add. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private float width = 10f;
    private float zIndex;
    private Cap startCap;
    private Cap endCap;
    private int jointType = JointType.DEFAULT;
    private boolean visible = true;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions startCap(Cap startCap) {
        if (startCap == null) throw new NullPointerException("startCap must not be null");
        this.startCap = startCap;
        return this;
    }

    public PolylineOptions endCap(Cap endCap) {
        if (endCap == null) throw new NullPointerException("endCap must not be null");
        this.endCap = endCap;
        return this;
    }

    public PolylineOptions jointType(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Null stands for the butt cap (the real class returns a ButtCap). */
    public Cap getStartCap() {
        return startCap;
    }

    /** Null stands for the butt cap (the real class returns a ButtCap). */
    public Cap getEndCap() {
        return endCap;
    }

    public int getJointType() {
        return jointType;
    }

    public boolean isVisible() {
        return visible;
    }
}
