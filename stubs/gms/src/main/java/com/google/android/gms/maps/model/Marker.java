// Stands in for com.google.android.gms.maps.model.Marker (play-services-maps), whose library needs
// the device's Google Play services app, which this host lacks. Keeps everything the app sets on a
// marker (position, icon, anchor, rotation, title, tag, z-index) for the stand-in renderer and for
// runs to read; remove() and the info window calls go to the GoogleMap that made it.
package com.google.android.gms.maps.model;

/** A marker on a map. Made by GoogleMap.addMarker. */
public final class Marker {
    private final String id;
    private final MapObjectOwner owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private float rotation;
    private String title;
    private String snippet;
    private float zIndex;
    private boolean visible;
    private float alpha = 1f;
    private Object tag;
    private boolean removed;

    /** Stand-in plumbing: made by the stand-in GoogleMap, not by app code. */
    public Marker(String id, MarkerOptions options, MapObjectOwner owner) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position given");
        }
        this.id = id;
        this.owner = owner;
        position = options.getPosition();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        rotation = options.getRotation();
        title = options.getTitle();
        snippet = options.getSnippet();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latLng;
        changed();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        changed();
    }

    /** Stand-in helper (not in Play services): the horizontal anchor, 0 (left) to 1 (right). */
    public float anchorU() {
        return anchorU;
    }

    /** Stand-in helper (not in Play services): the vertical anchor, 0 (top) to 1 (bottom). */
    public float anchorV() {
        return anchorV;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        changed();
    }

    /** Stand-in helper (not in Play services): the image the marker is drawn with (null: default pin). */
    public BitmapDescriptor iconDescriptor() {
        return icon;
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

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        changed();
    }

    public void showInfoWindow() {
        if (!removed) owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (!removed) owner.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return !removed && owner.isInfoWindowShown(this);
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

    @Override
    public String toString() {
        return "Marker{id=" + id + ", position=" + position + ", title=" + title + "}";
    }
}
