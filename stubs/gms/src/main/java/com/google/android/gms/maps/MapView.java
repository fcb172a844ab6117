// Stands in for com.google.android.gms.maps.MapView (play-services-maps), whose library needs the
// device's Google Play services app, which this host lacks (the real view only shows "won't run
// without Google Play services" and never calls getMapAsync back). This view holds a stand-in
// GoogleMap, draws it, and hands it to getMapAsync callbacks on the main thread (posted) once
// onCreate has been forwarded, as the real view does. Touches pan the map (while scroll gestures
// are on) and taps go to the info window, a marker or the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.List;

/** A view showing a map; its host forwards its lifecycle (onCreate first). */
public class MapView extends FrameLayout {
    /**
     * The created and destroyed flags gate delivery: callbacks wait in pending until onCreate, are
     * dropped once onDestroy has run, and a post already queued is skipped if onDestroy comes
     * before it runs.
     */
    private static final String STATE_CAMERA = "com.google.android.gms.maps.MapView.camera";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean created;
    private boolean destroyed;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, (GoogleMapOptions) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new GoogleMap(this, null);
        setWillNotDraw(false);
    }

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options == null ? null : options.getCamera());
        setWillNotDraw(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        checkMainThread("getMapAsync");
        if (callback == null) throw new NullPointerException("callback must not be null.");
        if (destroyed) return;
        if (created) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        checkMainThread("onCreate");
        if (savedInstanceState != null) {
            CameraPosition camera = savedInstanceState.getParcelable(STATE_CAMERA);
            if (camera != null) map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
        created = true;
        destroyed = false;
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    /**
     * This and the other lifecycle methods with empty bodies do nothing in this stub, whereas the
     * real MapView passes each lifecycle call on to the map it shows.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
        created = false;
        pending.clear();
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_CAMERA, map.getCameraPosition());
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!created || !(map.wantsTouches() || isClickable())) {
            return super.onTouchEvent(event);
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!map.getUiSettings().isScrollGesturesEnabled()) return true;
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    map.gestureStarted();
                }
                if (dragging) {
                    map.panBy(event.getX() - lastX, event.getY() - lastY);
                    map.gestureMoved();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.gestureEnded();
                } else {
                    map.tap(event.getX(), event.getY());
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.gestureEnded();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static void checkMainThread(String method) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(method + "() must be called on the main thread");
        }
    }
}
