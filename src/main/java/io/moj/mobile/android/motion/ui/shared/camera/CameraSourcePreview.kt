package io.moj.mobile.android.motion.ui.shared.camera

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import java.io.IOException

/**
 * Shows a camera's live picture, filling the view (cropped to keep its proportions). The preview
 * starts once both a camera was given ([start]) and the surface is ready, whichever comes last.
 */
@Suppress("DEPRECATION")
class CameraSourcePreview @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs), SurfaceHolder.Callback {

    private val surfaceView = SurfaceView(context)
    private var camera: Camera? = null
    private var startRequested = false
    private var surfaceAvailable = false

    init {
        surfaceView.holder.addCallback(this)
        addView(surfaceView)
    }

    /** Shows [camera]'s preview (now, or as soon as the surface exists). */
    fun start(camera: Camera) {
        this.camera = camera
        startRequested = true
        startIfReady()
    }

    /** Stops the preview; the camera stays with its owner, who releases it. */
    fun stop() {
        try {
            camera?.stopPreview()
        } catch (e: RuntimeException) {
            Log.w(TAG, "Could not stop the preview", e)
        }
        camera = null
        startRequested = false
    }

    private fun startIfReady() {
        val camera = camera ?: return
        if (!startRequested || !surfaceAvailable) return
        try {
            camera.setPreviewDisplay(surfaceView.holder)
            camera.startPreview()
            startRequested = false
            requestLayout()
        } catch (e: IOException) {
            Log.e(TAG, "Could not start the preview", e)
        } catch (e: RuntimeException) {
            Log.e(TAG, "Could not start the preview", e)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceAvailable = true
        startIfReady()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceAvailable = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        // The camera gives landscape frames; in a portrait view they are shown turned, so the
        // proportions swap.
        val size = try { camera?.parameters?.previewSize } catch (e: RuntimeException) { null }
        var childWidth = width
        var childHeight = height
        if (size != null && size.width > 0 && size.height > 0) {
            val portrait = height > width
            val ratio = if (portrait) size.height.toFloat() / size.width else size.width.toFloat() / size.height
            if (width / ratio >= height) childHeight = (width / ratio).toInt() else childWidth = (height * ratio).toInt()
        }
        val dx = (width - childWidth) / 2
        val dy = (height - childHeight) / 2
        for (i in 0 until childCount) {
            getChildAt(i).layout(dx, dy, dx + childWidth, dy + childHeight)
        }
    }

    companion object {
        private const val TAG = "CameraSourcePreview"
    }
}
