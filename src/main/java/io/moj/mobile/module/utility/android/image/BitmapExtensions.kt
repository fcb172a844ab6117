package io.moj.mobile.module.utility.android.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import kotlin.math.roundToInt

/**
 * Decodes a Base64 image, with or without a "data:image/...;base64," prefix. Null when the text
 * is not Base64 or not an image.
 */
fun String.decodeBase64Image(): Bitmap? {
    val data = substringAfter("base64,")
    return try {
        val bytes = Base64.decode(data, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: IllegalArgumentException) {
        null
    }
}

@JvmName("decodeBase64ImageOf")
fun decodeBase64Image(base64: String): Bitmap? = base64.decodeBase64Image()

/**
 * A copy scaled by factor (0.75 gives three quarters of the width and height), at least 1 pixel
 * each way.
 */
fun Bitmap.downScale(factor: Float): Bitmap {
    val scaledWidth = (width * factor).roundToInt().coerceAtLeast(1)
    val scaledHeight = (height * factor).roundToInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(this, scaledWidth, scaledHeight, true)
}
