package io.moj.mobile.module.utility.android.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

object BitmapUtils {

    /**
     * A gray copy of the bitmap (saturation 0); transparency is kept.
     */
    fun toGrayscale(bitmap: Bitmap): Bitmap {
        val gray = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        }
        Canvas(gray).drawBitmap(bitmap, 0f, 0f, paint)
        return gray
    }

    /**
     * The bitmap scaled, keeping its proportions, so its longer side is maxSize pixels. A bitmap
     * already of that size is returned as it is.
     */
    fun resize(bitmap: Bitmap, maxSize: Int): Bitmap {
        val longer = max(bitmap.width, bitmap.height)
        if (longer == maxSize || longer == 0) return bitmap
        val scale = maxSize.toFloat() / longer
        val width = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * Writes the bitmap as PNG to a new file in the app's cache directory and returns it.
     */
    @Throws(IOException::class)
    fun toFile(context: Context, bitmap: Bitmap): File {
        val file = File.createTempFile("image", ".png", context.cacheDir)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
