// Stands in for com.google.android.gms.maps.model.Polyline (play-services-maps), whose library needs
// the device's Google Play services app, which this host lacks. Keeps the line the app drew (points,
// colour, width, caps, joints) for the stand-in renderer and for runs to read.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map. Made by GoogleMap.addPolyline. */
public final class Polyline {
    private final String id;
    private final MapObjectOwner owner;
    private List<LatLng> points;
    private int color;
    private float width;
    private float zIndex;
    private final Cap startCap;
    private final Cap endCap;
    private final int jointType;
    private boolean visible;
    private Object tag;
    private boolean removed;

    /** Stand-in plumbing: made by the stand-in GoogleMap, not by app code. */
    public Polyline(String id, PolylineOptions options, MapObjectOwner owner) {
        this.id = id;
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        zIndex = options.getZIndex();
        startCap = options.getStartCap();
        endCap = options.getEndCap();
        jointType = options.getJointType();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        changed();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    public Cap getStartCap() {
        return startCap;
    }

    public Cap getEndCap() {
        return endCap;
    }

    public int getJointType() {
        return jointType;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        owner.onMapObjectRemoved(this);
    }

    /** Stand-in helper (not in Play services): whether remove() or GoogleMap.clear() took it off. */
    public boolean wasRemoved() {
        return removed;
    }

    /** Stand-in plumbing: marks it removed when its map is cleared. */
    public void markRemoved() {
        removed = true;
    }

    private void changed() {
        if (!removed) owner.onMapObjectChanged();
    }
}
