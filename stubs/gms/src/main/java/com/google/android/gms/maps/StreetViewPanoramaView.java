// Stands in for com.google.android.gms.maps.StreetViewPanoramaView (play-services-maps), whose
// library needs the device's Google Play services app and Google's imagery servers, which this host
// lacks. It hands a stand-in StreetViewPanorama to getStreetViewPanoramaAsync callbacks on the main
// thread (posted) once onCreate has been forwarded, and draws the position it was set to as text.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.ArrayList;
import java.util.List;

/** A view showing a street view panorama; its host forwards its lifecycle (onCreate first). */
public class StreetViewPanoramaView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StreetViewPanorama panorama = new StreetViewPanorama(this);
    private final List<OnStreetViewPanoramaReadyCallback> pending = new ArrayList<>();
    private boolean created;
    private boolean destroyed;

    public StreetViewPanoramaView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getStreetViewPanoramaAsync() must be called on the main thread");
        }
        if (callback == null) throw new NullPointerException("callback must not be null.");
        if (destroyed) return;
        if (created) {
            deliver(callback);
        } else {
            pending.add(callback);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
        for (OnStreetViewPanoramaReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
    }

    /**
     * Empty in this stub, as are onResume, onPause, onStop and onLowMemory; in Play services the
     * view forwards each of these to its panorama.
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

    /**
     * Saves nothing into outState in this stub, unlike Play services, which keeps the panorama's
     * state there.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    private void deliver(final OnStreetViewPanoramaReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) callback.onStreetViewPanoramaReady(panorama);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In place of street imagery, this stub paints a flat colour with the set position as
        // text.
        canvas.drawColor(Color.rgb(96, 110, 124));
        StreetViewPanoramaLocation location = panorama.getLocation();
        String text = location == null ? "Street View"
                : String.format(java.util.Locale.US, "Street View %.5f, %.5f",
                location.position.latitude, location.position.longitude);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, paint);
    }
}
