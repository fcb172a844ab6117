// Stands in for CameraKit (com.wonderkiln:camerakit 0.13), which no registry serves; a camera is a
// device this host lacks. PhotoCameraActivity uses it: CameraView hands captureImage callers the image
// that a run puts in CameraView.nextCaptureJpeg.
package com.wonderkiln.camerakit;

/** CameraKit's constants. */
public class CameraKit {
    /** Flash modes for CameraView.setFlash. */
    public static class Constants {
        public static final int FLASH_OFF = 0;
        public static final int FLASH_ON = 1;
    }
}
