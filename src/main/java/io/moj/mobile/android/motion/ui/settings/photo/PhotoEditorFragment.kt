/*
 * Loads the image at the given Uri, crops it once when the view is created and shows the result as
 * a preview. Done writes the kept bitmap to a new cache file named by the current time and passes
 * that file's Uri to the listener; the file is written even when no listener is set. The arguments
 * from newCircleEditorInstance are read both when the view is created and again on Done.
 */
package io.moj.mobile.android.motion.ui.settings.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseFragment
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/**
 * Crops a picked or taken photo to a centred square (a circle when isCropRound), saves it as a PNG
 * in the app's cache and hands its Uri to the [OnPhotoEditedListener]. A photo from the camera is
 * a temporary file, deleted once cropped.
 */
class PhotoEditorFragment : BaseFragment() {

    interface OnPhotoEditedListener {
        fun onPhotoEdited(imageUri: Uri)
    }

    /**
     * Held strongly and never cleared here; it has to be set before Done is pressed to receive the
     * result.
     */
    private var listener: OnPhotoEditedListener? = null
    /**
     * Holds the cropped image, not the original. It is null when the Uri can't be opened or
     * decoded, and Done then does nothing.
     */
    private var bitmap: Bitmap? = null

    fun setOnPhotoEditedListener(listener: OnPhotoEditedListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_photo_editor, container, false)
        val args = requireArguments()
        val imageUri: Uri? = args.getParcelable(ARG_IMAGE_URI)
        // decodeStream returns null for data that isn't an image, and the chain then skips the
        // crop. use closes the stream either way.
        bitmap = imageUri?.let { uri ->
            requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }?.let { crop(it, args.getBoolean(ARG_IS_CROP_ROUND)) }
        view.findViewById<ImageView>(R.id.img_photo_preview).setImageBitmap(bitmap)
        view.findViewById<View>(R.id.btn_photo_done).setOnClickListener { onDone() }
        return view
    }

    private fun onDone() {
        val context = context ?: return
        val bitmap = bitmap ?: return
        val file = File(context.cacheDir, "photo_${System.currentTimeMillis()}.png")
        // PNG is lossless and ignores the quality of 100. use closes the file even if compress
        // throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val args = requireArguments()
        // The camera's temporary file is removed only after the crop has been written, so the
        // source still exists if writing fails.
        if (args.getBoolean(ARG_IS_CAMERA_INTENT)) {
            args.getParcelable<Uri>(ARG_IMAGE_URI)?.path?.let { File(it).delete() }
        }
        listener?.onPhotoEdited(Uri.fromFile(file))
    }

    private fun crop(source: Bitmap, round: Boolean): Bitmap {
        // Worked example: a 4000x3000 photo gives a size of 3000 and offsets (500, 0), which is
        // the middle square.
        val size = min(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        if (!round) return square
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The circle is drawn first, then the square with SRC_IN. This keeps square pixels only
        // where the circle is opaque, so the corners stay transparent, and PNG keeps that
        // transparency.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(square, 0f, 0f, paint)
        return output
    }

    companion object {
        private const val ARG_IMAGE_URI = "ARG_IMAGE_URI"
        private const val ARG_IS_CAMERA_INTENT = "ARG_IS_CAMERA_INTENT"
        private const val ARG_IS_CROP_ROUND = "ARG_IS_CROP_ROUND"

        /**
         * isCropRound chooses a circle or a square. isCameraIntent marks imageUri as a file that
         * is deleted once the crop is saved.
         */
        fun newCircleEditorInstance(imageUri: Uri, isCameraIntent: Boolean, isCropRound: Boolean): PhotoEditorFragment =
            PhotoEditorFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_IMAGE_URI, imageUri)
                    putBoolean(ARG_IS_CAMERA_INTENT, isCameraIntent)
                    putBoolean(ARG_IS_CROP_ROUND, isCropRound)
                }
            }
    }
}
