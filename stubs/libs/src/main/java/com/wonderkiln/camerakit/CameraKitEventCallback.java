// Stands in for CameraKit (com.wonderkiln:camerakit 0.13), which no registry serves; a camera is a
// device this host lacks. PhotoCameraActivity uses it: CameraView hands captureImage callers the image
// that a run puts in CameraView.nextCaptureJpeg.
package com.wonderkiln.camerakit;

/** Called back with an event of the camera. */
public interface CameraKitEventCallback<T extends CameraKitEvent> {
    void callback(T event);
}
