/*
 * Picasso target that shows each loaded bitmap in an ImageView as a rounded drawable; failure and
 * the placeholder step leave the view untouched.
 */
package io.moj.mobile.android.motion.ui.shared

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.moj.mobile.android.motion.util.weak

class RemoveFuelApiSignatureTarget(imageView: ImageView) : Target {

    private val imageView: ImageView? by weak(imageView)

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // If the view or the bitmap is null, the result is dropped and the view keeps its content.
        imageView?.let { imageView ->
            bitmap?.let { bitmap ->
                bitmap.removeFuelApiSignature(imageView.resources).let {
                    imageView.setImageDrawable(it)
                }
            }
        }
    }

    override fun onBitmapFailed(errorDrawable: Drawable?) {}
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
