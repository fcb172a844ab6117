// Stands in for CameraKit (com.wonderkiln:camerakit 0.13), which no registry serves; a camera is a
// device this host lacks. PhotoCameraActivity uses it: CameraView hands captureImage callers the image
// that a run puts in CameraView.nextCaptureJpeg.
package com.wonderkiln.camerakit;

/** Something the camera reports. */
public class CameraKitEvent {
}
