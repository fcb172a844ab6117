package io.moj.mobile.android.motion.ui.shared

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import io.moj.mobile.android.motion.helper.PermissionManager
import io.moj.mobile.android.motion.ui.shared.camera.CameraSourcePreview
import java.util.EnumMap

/**
 * Reads barcodes with the back camera: while the screen is resumed and the camera permission is
 * granted, it shows the camera in [preview] and decodes its frames, looking for the kind of code
 * [barcodeType] names (a device's IMEI, a car's VIN). Each code read is handed as text to the
 * [OnBarcodeResultListener]; whether the camera can be used goes to the
 * [OnCameraPermissionListener] on each resume.
 */
@Suppress("DEPRECATION")
class BarcodeOrNumberCapturePresenter(
    private val permissionManager: PermissionManager,
    private val activity: Activity,
    private val preview: CameraSourcePreview,
    private val autoFocus: Boolean,
    private val useFlash: Boolean,
    barcodeType: BarcodeType
) : Camera.PreviewCallback {

    /** The kinds of codes looked for, by what they carry. */
    enum class BarcodeType(val formats: List<BarcodeFormat>) {
        /** Device labels: IMEI numbers in Code 128 (sometimes Code 39 or EAN). */
        BARCODE_IMEI(listOf(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13)),
        /** Car VIN plates and stickers: Code 39, Code 128, Data Matrix or QR. */
        BARCODE_VIN(listOf(BarcodeFormat.CODE_39, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.QR_CODE))
    }

    interface OnBarcodeResultListener {
        fun onBarcodeResult(barcode: String)
    }

    interface OnCameraPermissionListener {
        fun onCameraPermissionGranted()
        fun onCameraPermissionDenied()
    }

    private val reader = MultiFormatReader().apply {
        setHints(EnumMap<DecodeHintType, Any>(DecodeHintType::class.java).apply {
            put(DecodeHintType.POSSIBLE_FORMATS, barcodeType.formats)
            put(DecodeHintType.TRY_HARDER, true)
        })
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var decodeThread: HandlerThread? = null
    private var decodeHandler: Handler? = null
    private var camera: Camera? = null
    @Volatile
    private var decoding = false

    private var onBarcodeResultListener: OnBarcodeResultListener? = null
    private var onCameraPermissionListener: OnCameraPermissionListener? = null

    fun setCallBack(listener: OnBarcodeResultListener?) {
        onBarcodeResultListener = listener
    }

    fun setOnCameraPermissionListener(listener: OnCameraPermissionListener?) {
        onCameraPermissionListener = listener
    }

    /** Starts the camera when the permission is granted, and says whether it is. */
    fun onResume() {
        if (!permissionManager.isGranted(Manifest.permission.CAMERA)) {
            onCameraPermissionListener?.onCameraPermissionDenied()
            return
        }
        onCameraPermissionListener?.onCameraPermissionGranted()
        startCamera()
    }

    fun onPause() {
        stopCamera()
    }

    fun onDestroy() {
        stopCamera()
        onBarcodeResultListener = null
        onCameraPermissionListener = null
    }

    private fun startCamera() {
        if (camera != null) return
        val camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            Log.e(TAG, "Could not open the camera", e)
            null
        } ?: return
        try {
            camera.parameters = camera.parameters.apply {
                if (autoFocus && supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                }
                if (useFlash && supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) {
                    flashMode = Camera.Parameters.FLASH_MODE_TORCH
                }
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Could not set the camera parameters", e)
        }
        camera.setDisplayOrientation(displayOrientation())
        camera.setPreviewCallback(this)
        this.camera = camera
        decodeThread = HandlerThread("BarcodeDecoder").also {
            it.start()
            decodeHandler = Handler(it.looper)
        }
        preview.start(camera)
    }

    private fun stopCamera() {
        val camera = camera ?: return
        this.camera = null
        camera.setPreviewCallback(null)
        preview.stop()
        camera.release()
        decodeThread?.quitSafely()
        decodeThread = null
        decodeHandler = null
        decoding = false
    }

    /** Decodes one frame at a time, off the main thread; frames arriving meanwhile are skipped. */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        val frame = data ?: return
        if (decoding) return
        val size = try { camera?.parameters?.previewSize } catch (e: RuntimeException) { null } ?: return
        val handler = decodeHandler ?: return
        decoding = true
        handler.post {
            val text = decode(frame, size.width, size.height)
            decoding = false
            if (text != null) mainHandler.post { onBarcodeResultListener?.onBarcodeResult(text) }
        }
    }

    /** The text of the code in a camera frame (NV21: its luminance plane first), or null. */
    internal fun decode(frame: ByteArray, width: Int, height: Int): String? {
        val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: NotFoundException) {
            null
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }

    private fun displayOrientation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(0, info)
        val degrees = when (activity.windowManager.defaultDisplay.rotation) {
            android.view.Surface.ROTATION_90 -> 90
            android.view.Surface.ROTATION_180 -> 180
            android.view.Surface.ROTATION_270 -> 270
            else -> 0
        }
        return (info.orientation - degrees + 360) % 360
    }

    companion object {
        private const val TAG = "BarcodeCapture"
    }
}
