// Stands in for CameraKit (com.wonderkiln:camerakit 0.13), which no registry serves; a camera is a
// device this host lacks. PhotoCameraActivity uses it: CameraView hands captureImage callers the image
// that a run puts in CameraView.nextCaptureJpeg.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A camera preview with no camera behind it. captureImage calls back on the main thread, after what
 * is already queued there, with the JPEG bytes in nextCaptureJpeg, or with null when that is null.
 */
public class CameraView extends FrameLayout {
    /** The image the next captureImage hands out (set by a run); null makes the capture fail. */
    public static volatile byte[] nextCaptureJpeg;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int flash = CameraKit.Constants.FLASH_OFF;
    private boolean started;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Whether start was called after the last stop (for a run to read). */
    public boolean isStarted() {
        return started;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void captureImage(final CameraKitEventCallback<CameraKitImage> callback) {
        final byte[] jpeg = nextCaptureJpeg;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.callback(jpeg == null ? null : new CameraKitImage(jpeg));
            }
        });
    }
}
