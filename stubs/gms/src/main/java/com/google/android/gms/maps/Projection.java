// Stands in for com.google.android.gms.maps.Projection (play-services-maps), whose library needs the
// device's Google Play services app, which this host lacks. Web Mercator as Google Maps uses it (a
// 256 dp world at zoom 0, doubling per zoom level), centred on the camera target in the part of the
// view left by the map's padding; tilt and bearing are not rendered (the app turns rotation off).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Converts between screen pixels and the earth for one camera position, as a snapshot. */
public final class Projection {
    static final double MAX_LATITUDE = 85.05112878;

    final CameraPosition camera;
    final int width;
    final int height;
    /** left, top, right, bottom, in pixels */
    final int[] padding;
    final float density;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding.clone();
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom, density);
        double dx = x(location.longitude) - x(camera.target.longitude);
        if (dx < -0.5) dx += 1;
        if (dx >= 0.5) dx -= 1;
        double dy = y(location.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round(centerX() + dx * world), (int) Math.round(centerY() + dy * world));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        double world = worldSize(camera.zoom, density);
        double west = nearLeft.longitude;
        double east = nearRight.longitude;
        if (width / world >= 1.0) {
            west = -180.0;
            east = 179.99999999;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west), new LatLng(farLeft.latitude, east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    LatLng fromScreen(double sx, double sy) {
        double world = worldSize(camera.zoom, density);
        double wx = x(camera.target.longitude) + (sx - centerX()) / world;
        double wy = y(camera.target.latitude) + (sy - centerY()) / world;
        return new LatLng(latitude(Math.max(0, Math.min(1, wy))), wx * 360.0 - 180.0);
    }

    /** Pixels per world unit (the whole width of the world) at this camera. */
    double worldPixels() {
        return worldSize(camera.zoom, density);
    }

    double centerX() {
        return (padding[0] + (width - padding[2])) / 2.0;
    }

    double centerY() {
        return (padding[1] + (height - padding[3])) / 2.0;
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude to world x in [0, 1). */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to world y in [0, 1], 0 at the north edge. */
    static double y(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** World y back to latitude. */
    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
