// Stands in for com.google.android.gms.maps.GoogleMap (play-services-maps), whose library needs the
// device's Google Play services app (and Google's tile servers), which this host lacks. A small
// renderer: it keeps the markers, polylines, polygons, circles, style, padding and camera that the
// app sets, draws them on its MapView (a plain background, no tiles), and calls the app's listeners.
// Camera moves take effect at once; the move-started/move/idle listeners (and an animation's
// CancelableCallback) are called on the main thread, posted. A run triggers user input through
// performMarkerClick, performMapClick, performInfoWindowClick and performCameraGesture (or touches
// on the MapView), and reads what was drawn through drawnMarkers, drawnPolylines, drawnPolygons,
// drawnCircles, appliedStyle, appliedPadding. (Stand-in helpers have no get/is names, so that Kotlin
// makes no properties of them that would shadow the app's own names inside map.run { }.)
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapObjectOwner;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A map. Handed to OnMapReadyCallback by MapView and SupportMapFragment. */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final double EARTH_RADIUS = 6371009.0;

    private final View host;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Owner owner = new Owner();

    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private int styleBackground = 0;
    private final int[] padding = new int[4];

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private int nextId;

    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;

    private boolean cameraEventsPosted;
    private int postedReason;
    private CancelableCallback animationCallback;

    private final Map<BitmapDescriptor, Bitmap> iconCache = new IdentityHashMap<>();
    private Bitmap defaultIcon;

    GoogleMap(View host, CameraPosition initialCamera) {
        this.host = host;
        this.context = host.getContext();
        this.camera = initialCamera != null
                ? CameraUpdateFactory.clamp(initialCamera)
                : new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f);
    }

    // region listeners and callbacks

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the app handled the click; false lets the map show the info window and centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // endregion

    // region drawing objects

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, owner);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + nextId++, options, owner);
        polylines.add(polyline);
        invalidate();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + nextId++, options, owner);
        polygons.add(polygon);
        invalidate();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("ci" + nextId++, options, owner);
        circles.add(circle);
        invalidate();
        return circle;
    }

    /** Removes every marker, polyline, polygon and circle. */
    public void clear() {
        for (Marker marker : markers) marker.markRemoved();
        for (Polyline polyline : polylines) polyline.markRemoved();
        for (Polygon polygon : polygons) polygon.markRemoved();
        for (Circle circle : circles) circle.markRemoved();
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        infoWindowMarker = null;
        infoWindowView = null;
        invalidate();
    }

    /** True when the style is valid JSON (or null, which resets it), as the real map answers. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style == null) {
            mapStyle = null;
            styleBackground = 0;
            invalidate();
            return true;
        }
        try {
            JSONArray rules = new JSONArray(style.styleJson());
            mapStyle = style;
            styleBackground = baseColor(rules);
            invalidate();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        invalidate();
    }

    // endregion

    // region camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return frame();
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        applyCamera(update);
        postCameraEvents(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelAnimation();
        applyCamera(update);
        animationCallback = callback;
        postCameraEvents(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** The move is not animated: the camera is there at once, callback.onFinish comes posted. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");
        animateCamera(update, callback);
    }

    public void stopAnimation() {
        cancelAnimation();
    }

    // endregion

    // region what a run does as the user

    /**
     * Stand-in helper (not in Play services): a tap on marker. Calls the marker click listener;
     * unless it returns true, shows the info window and centres the camera on the marker as the real
     * map does. Returns what the listener returned (false without one).
     */
    public boolean performMarkerClick(Marker marker) {
        if (marker == null || marker.wasRemoved()) return false;
        boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!handled && !marker.wasRemoved()) {
            marker.showInfoWindow();
            cancelAnimation();
            applyCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            postCameraEvents(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        return handled;
    }

    /** Stand-in helper (not in Play services): a tap on the map away from markers; closes the info window. */
    public void performMapClick(LatLng point) {
        if (infoWindowMarker != null) owner.hideInfoWindow(infoWindowMarker);
        if (onMapClickListener != null) onMapClickListener.onMapClick(point);
    }

    /** Stand-in helper (not in Play services): a tap on marker's open info window. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /**
     * Stand-in helper (not in Play services): the user drags/zooms the map to where update leads;
     * move-started (REASON_GESTURE), move and idle listeners are called at once.
     */
    public void performCameraGesture(CameraUpdate update) {
        gestureStarted();
        applyCamera(update);
        gestureMoved();
        gestureEnded();
    }

    /** Stand-in helper (not in Play services): the markers on the map, in the order added. */
    public List<Marker> drawnMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in helper (not in Play services): the polylines on the map, in the order added. */
    public List<Polyline> drawnPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** Stand-in helper (not in Play services): the polygons on the map, in the order added. */
    public List<Polygon> drawnPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    /** Stand-in helper (not in Play services): the circles on the map, in the order added. */
    public List<Circle> drawnCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    /** Stand-in helper (not in Play services): the style last set, or null. */
    public MapStyleOptions appliedStyle() {
        return mapStyle;
    }

    /** Stand-in helper (not in Play services): left, top, right, bottom padding in pixels. */
    public int[] appliedPadding() {
        return padding.clone();
    }

    /** Stand-in helper (not in Play services): the view the info window adapter gave for the open window. */
    public View infoWindowContent() {
        return infoWindowView;
    }

    // endregion

    // region used by MapView

    void gestureStarted() {
        cancelAnimation();
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    void gestureMoved() {
        invalidate();
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
    }

    void gestureEnded() {
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    /** Pans so that the map moves with a finger that went dx, dy pixels. */
    void panBy(float dx, float dy) {
        Projection frame = frame();
        LatLng target = frame.fromScreen(frame.centerX() - dx, frame.centerY() - dy);
        camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
    }

    /** A tap at view pixel x, y: the info window, then the top-most marker, else the map. */
    void tap(float x, float y) {
        Projection frame = frame();
        if (infoWindowMarker != null) {
            RectF window = infoWindowBounds(frame, infoWindowMarker);
            if (window != null && window.contains(x, y)) {
                performInfoWindowClick(infoWindowMarker);
                return;
            }
        }
        List<Marker> ordered = sortedMarkers();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Marker marker = ordered.get(i);
            if (marker.isVisible() && iconBounds(frame, marker).contains(x, y)) {
                performMarkerClick(marker);
                return;
            }
        }
        performMapClick(frame.fromScreen(x, y));
    }

    boolean wantsTouches() {
        return uiSettings.isScrollGesturesEnabled() || onMapClickListener != null || onMarkerClickListener != null;
    }

    void draw(Canvas canvas) {
        Projection frame = frame();
        canvas.drawColor(background());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        List<Object> shapes = new ArrayList<>();
        shapes.addAll(polygons);
        shapes.addAll(circles);
        shapes.addAll(polylines);
        Collections.sort(shapes, (a, b) -> Float.compare(zIndexOf(a), zIndexOf(b)));
        for (Object shape : shapes) {
            if (shape instanceof Polygon) drawPolygon(canvas, frame, paint, (Polygon) shape);
            else if (shape instanceof Circle) drawCircle(canvas, frame, paint, (Circle) shape);
            else drawPolyline(canvas, frame, paint, (Polyline) shape);
        }
        for (Marker marker : sortedMarkers()) {
            if (!marker.isVisible()) continue;
            Bitmap icon = iconOf(marker);
            if (icon == null) continue;
            Point p = frame.toScreenLocation(marker.getPosition());
            canvas.save();
            canvas.rotate(marker.getRotation(), p.x, p.y);
            paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, marker.getAlpha()))));
            canvas.drawBitmap(icon, p.x - marker.anchorU() * icon.getWidth(),
                    p.y - marker.anchorV() * icon.getHeight(), paint);
            paint.setAlpha(255);
            canvas.restore();
        }
        if (infoWindowMarker != null) drawInfoWindow(canvas, frame, paint, infoWindowMarker);
    }

    // endregion

    // region internals

    private Projection frame() {
        int width = host.getWidth();
        int height = host.getHeight();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (width <= 0 || height <= 0) {
            // Not laid out yet: the screen stands in for the view.
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new Projection(camera, width, height, padding, metrics.density);
    }

    private void applyCamera(CameraUpdate update) {
        if (update == null) throw new NullPointerException("update must not be null");
        camera = update.transform.apply(camera, frame());
        invalidate();
    }

    private void cancelAnimation() {
        CancelableCallback callback = animationCallback;
        animationCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void postCameraEvents(int reason) {
        if (cameraEventsPosted) return;
        cameraEventsPosted = true;
        postedReason = reason;
        mainHandler.post(() -> {
            cameraEventsPosted = false;
            if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(postedReason);
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            CancelableCallback callback = animationCallback;
            animationCallback = null;
            if (callback != null) callback.onFinish();
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    private void invalidate() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            host.invalidate();
        } else {
            host.postInvalidate();
        }
    }

    private int background() {
        if (mapType == MAP_TYPE_NONE) return Color.rgb(240, 240, 240);
        if (mapType == MAP_TYPE_SATELLITE || mapType == MAP_TYPE_HYBRID) return Color.rgb(60, 72, 52);
        if (styleBackground != 0) return styleBackground;
        return Color.rgb(234, 230, 223);
    }

    /** The colour of a rule that styles all geometry, if the style has one. */
    private static int baseColor(JSONArray rules) {
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null || rule.has("featureType")) continue;
            if (!"geometry".equals(rule.optString("elementType"))) continue;
            JSONArray stylers = rule.optJSONArray("stylers");
            if (stylers == null) continue;
            for (int j = 0; j < stylers.length(); j++) {
                JSONObject styler = stylers.optJSONObject(j);
                if (styler != null && styler.has("color")) {
                    try {
                        return Color.parseColor(styler.optString("color"));
                    } catch (IllegalArgumentException ignored) {
                        // Not a colour the framework reads: keep the default.
                    }
                }
            }
        }
        return 0;
    }

    private static float zIndexOf(Object shape) {
        if (shape instanceof Polygon) return ((Polygon) shape).getZIndex();
        if (shape instanceof Circle) return ((Circle) shape).getZIndex();
        return ((Polyline) shape).getZIndex();
    }

    private List<Marker> sortedMarkers() {
        List<Marker> ordered = new ArrayList<>(markers);
        Collections.sort(ordered, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return ordered;
    }

    private Path pathOf(Projection frame, List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = frame.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        if (close) path.close();
        return path;
    }

    private void drawPolygon(Canvas canvas, Projection frame, Paint paint, Polygon polygon) {
        if (!polygon.isVisible() || polygon.getPoints().isEmpty()) return;
        Path path = pathOf(frame, polygon.getPoints(), true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(polygon.getFillColor());
        canvas.drawPath(path, paint);
        if (polygon.getStrokeWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.getStrokeWidth());
            paint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, paint);
        }
    }

    private void drawCircle(Canvas canvas, Projection frame, Paint paint, Circle circle) {
        if (!circle.isVisible()) return;
        Point p = frame.toScreenLocation(circle.getCenter());
        double metresPerWorld = 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(circle.getCenter().latitude));
        float radius = (float) (circle.getRadius() / Math.max(1e-9, metresPerWorld) * frame.worldPixels());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circle.getFillColor());
        canvas.drawCircle(p.x, p.y, radius, paint);
        if (circle.getStrokeWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(p.x, p.y, radius, paint);
        }
    }

    private void drawPolyline(Canvas canvas, Projection frame, Paint paint, Polyline polyline) {
        if (!polyline.isVisible() || polyline.getPoints().size() < 2) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(polyline.getWidth());
        paint.setColor(polyline.getColor());
        boolean round = polyline.getStartCap() != null && polyline.getStartCap().capType() == 2;
        paint.setStrokeCap(round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        int joint = polyline.getJointType();
        paint.setStrokeJoin(joint == 2 ? Paint.Join.ROUND : joint == 1 ? Paint.Join.BEVEL : Paint.Join.MITER);
        canvas.drawPath(pathOf(frame, polyline.getPoints(), false), paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    private Bitmap iconOf(Marker marker) {
        BitmapDescriptor icon = marker.iconDescriptor();
        if (icon == null) {
            if (defaultIcon == null) defaultIcon = BitmapDescriptorFactory.defaultMarker().getBitmap(context);
            return defaultIcon;
        }
        Bitmap bitmap = iconCache.get(icon);
        if (bitmap == null) {
            bitmap = icon.getBitmap(context);
            if (bitmap != null) iconCache.put(icon, bitmap);
        }
        return bitmap;
    }

    private RectF iconBounds(Projection frame, Marker marker) {
        Bitmap icon = iconOf(marker);
        int w = icon == null ? 0 : icon.getWidth();
        int h = icon == null ? 0 : icon.getHeight();
        Point p = frame.toScreenLocation(marker.getPosition());
        float left = p.x - marker.anchorU() * w;
        float top = p.y - marker.anchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    private RectF infoWindowBounds(Projection frame, Marker marker) {
        RectF icon = iconBounds(frame, marker);
        int w;
        int h;
        if (infoWindowView != null) {
            w = infoWindowView.getMeasuredWidth();
            h = infoWindowView.getMeasuredHeight();
        } else {
            String text = infoWindowText(marker);
            if (text == null) return null;
            Paint paint = textPaint();
            w = Math.round(paint.measureText(text) + 2 * dp(8));
            h = Math.round(paint.getTextSize() + 2 * dp(8));
        }
        float left = icon.centerX() - w / 2f;
        float top = icon.top - h;
        return new RectF(left, top, left + w, top + h);
    }

    private void drawInfoWindow(Canvas canvas, Projection frame, Paint paint, Marker marker) {
        RectF bounds = infoWindowBounds(frame, marker);
        if (bounds == null) return;
        if (infoWindowView != null) {
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            infoWindowView.draw(canvas);
            canvas.restore();
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(bounds, dp(4), dp(4), paint);
        Paint text = textPaint();
        canvas.drawText(infoWindowText(marker), bounds.left + dp(8), bounds.bottom - dp(8) - text.descent() / 2, text);
    }

    private static String infoWindowText(Marker marker) {
        if (marker.getTitle() == null) return null;
        return marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + " - " + marker.getSnippet();
    }

    private Paint textPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(dp(14));
        return paint;
    }

    private float dp(float value) {
        return value * context.getResources().getDisplayMetrics().density;
    }

    /** What markers and shapes report back to the map. */
    private final class Owner implements MapObjectOwner {
        @Override
        public void onMapObjectChanged() {
            invalidate();
        }

        @Override
        public void onMapObjectRemoved(Object mapObject) {
            markers.remove(mapObject);
            polylines.remove(mapObject);
            polygons.remove(mapObject);
            circles.remove(mapObject);
            if (mapObject == infoWindowMarker) {
                infoWindowMarker = null;
                infoWindowView = null;
            }
            invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) view = infoWindowAdapter.getInfoContents(marker);
            }
            if (view == null && marker.getTitle() == null) return;
            if (view != null) {
                int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(unspecified, unspecified);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            infoWindowMarker = marker;
            infoWindowView = view;
            invalidate();
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                infoWindowView = null;
                invalidate();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    }

    // endregion
}
