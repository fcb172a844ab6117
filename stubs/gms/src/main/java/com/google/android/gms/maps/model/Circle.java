// Stands in for com.google.android.gms.maps.model.Circle (play-services-maps), whose library needs
// the device's Google Play services app, which this host lacks. Keeps the circle the app drew (a
// round geofence, a location accuracy ring) for the stand-in renderer and for runs to read.
package com.google.android.gms.maps.model;

/** A circle on a map, its radius in metres. Made by GoogleMap.addCircle. */
public final class Circle {
    private final String id;
    private final MapObjectOwner owner;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;
    private Object tag;
    private boolean removed;

    /** Stand-in plumbing: made by the stand-in GoogleMap, not by app code. */
    public Circle(String id, CircleOptions options, MapObjectOwner owner) {
        if (options.getCenter() == null) throw new NullPointerException("center must not be null.");
        if (options.getRadius() < 0) throw new IllegalArgumentException("radius must be non-negative");
        this.id = id;
        this.owner = owner;
        center = options.getCenter();
        radius = options.getRadius();
        strokeWidth = options.getStrokeWidth();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        if (center == null) throw new NullPointerException("center must not be null.");
        this.center = center;
        changed();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        changed();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        changed();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
        changed();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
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
