// Stands in for CameraKit (com.wonderkiln:camerakit 0.13), which no registry serves; a camera is a
// device this host lacks. PhotoCameraActivity uses it: CameraView hands captureImage callers the image
// that a run puts in CameraView.nextCaptureJpeg.
package com.wonderkiln.camerakit;

/** A captured image, as JPEG bytes. */
public class CameraKitImage extends CameraKitEvent {
    private final byte[] jpeg;

    public CameraKitImage(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public byte[] getJpeg() {
        return jpeg;
    }
}
