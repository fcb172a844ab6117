/*
 * Wraps a bitmap in a rounded drawable whose corner radius is half its larger side, so 80x60 px
 * gives 40.
 */
package io.moj.mobile.android.motion.ui.shared

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import kotlin.math.max

fun Bitmap.removeFuelApiSignature(resources: Resources): Drawable {
    return RoundedBitmapDrawableFactory.create(resources, this).apply {
        isCircular = true
        cornerRadius = max(width, height) / 2.0f
    }
}
