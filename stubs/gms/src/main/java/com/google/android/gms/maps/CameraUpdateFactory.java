// Stands in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps), whose library
// needs the device's Google Play services app, which this host lacks. Computes the camera for real:
// newLatLngBounds fits the bounds in Web Mercator into the view (less padding), as Google Maps does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes camera moves. */
public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    /**
     * In this stub every method works without MapsInitializer or a ready map. The real factory
     * throws NullPointerException until Maps has been initialized.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        if (cameraPosition == null) throw new NullPointerException("cameraPosition must not be null");
        return new CameraUpdate("newCameraPosition " + cameraPosition,
                (current, frame) -> clamp(cameraPosition));
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        if (latLng == null) throw new NullPointerException("latLng must not be null");
        return new CameraUpdate("newLatLng " + latLng,
                (current, frame) -> new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        if (latLng == null) throw new NullPointerException("latLng must not be null");
        return new CameraUpdate("newLatLngZoom " + latLng + " " + zoom,
                (current, frame) -> clamp(new CameraPosition(latLng, zoom, current.tilt, current.bearing)));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate("zoomIn",
                (current, frame) -> clamp(new CameraPosition(current.target, current.zoom + 1, current.tilt, current.bearing)));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate("zoomOut",
                (current, frame) -> clamp(new CameraPosition(current.target, current.zoom - 1, current.tilt, current.bearing)));
    }

    /** Fits bounds into the map's view, less the map's padding and padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        if (bounds == null) throw new NullPointerException("bounds must not be null");
        return new CameraUpdate("newLatLngBounds " + bounds + " " + padding, (current, frame) -> fit(bounds,
                frame.width - frame.padding[0] - frame.padding[2] - 2 * padding,
                frame.height - frame.padding[1] - frame.padding[3] - 2 * padding,
                frame.density));
    }

    /** Fits bounds into a width x height box less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        if (bounds == null) throw new NullPointerException("bounds must not be null");
        return new CameraUpdate("newLatLngBounds " + bounds + " " + width + "x" + height + " " + padding,
                (current, frame) -> fit(bounds, width - 2 * padding, height - 2 * padding, frame.density));
    }

    private static CameraPosition fit(LatLngBounds bounds, int availableWidth, int availableHeight, float density) {
        double west = Projection.x(bounds.southwest.longitude);
        double dx = Projection.x(bounds.northeast.longitude) - west;
        if (dx < 0) dx += 1;
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double dy = south - north;
        double base = 256.0 * density;
        double w = Math.max(1, availableWidth);
        double h = Math.max(1, availableHeight);
        double scale = Double.POSITIVE_INFINITY;
        if (dx > 0) scale = Math.min(scale, w / (dx * base));
        if (dy > 0) scale = Math.min(scale, h / (dy * base));
        float zoom = Double.isInfinite(scale) ? MAX_ZOOM : (float) (Math.log(scale) / Math.log(2));
        double cx = (west + dx / 2) % 1.0;
        LatLng target = new LatLng(Projection.latitude((north + south) / 2), cx * 360.0 - 180.0);
        return clamp(new CameraPosition(target, zoom, 0f, 0f));
    }

    static CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        if (zoom == position.zoom) return position;
        return new CameraPosition(position.target, zoom, position.tilt, position.bearing);
    }
}
