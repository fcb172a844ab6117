/*
 * Image helpers for the app: each takes a bitmap and returns either a new bitmap (circle crop,
 * resize, grey-scale) or a JPEG file in the cache directory. They keep no state and do not depend
 * on each other, so they can be called in any order.
 */
package io.moj.mobile.android.motion.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object BitmapUtils {

    /** The largest centred circle of the bitmap, transparent around it. */
    fun getBitmapClippedCircle(bitmap: Bitmap): Bitmap {
        val size = min(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The circle is drawn first because SRC_IN, set next, keeps the bitmap's pixels only where
        // the output is already covered. Swapping the order would leave a plain square.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Centres the source square on the longer side: a 300×200 bitmap gives a size of 200, left
        // 50 and top 0, so columns 50–249 are kept.
        val left = (bitmap.width - size) / 2
        val top = (bitmap.height - size) / 2
        canvas.drawBitmap(bitmap, Rect(left, top, left + size, top + size), Rect(0, 0, size, size), paint)
        return output
    }

    /** Scaled so its longer side is maxSize, keeping its proportions; returned as is when smaller. */
    fun resize(bitmap: Bitmap, maxSize: Int): Bitmap {
        val longest = max(bitmap.width, bitmap.height)
        // Returning early leaves small bitmaps unscaled and avoids dividing by zero for an empty
        // bitmap.
        if (longest <= maxSize || longest == 0) return bitmap
        // Example: a 4000×3000 bitmap with maxSize 1000 gives a scale of 0.25 and a 1000×750
        // result. max(1, …) keeps a very thin side at one pixel at least.
        val scale = maxSize.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * scale).roundToInt()),
            max(1, (bitmap.height * scale).roundToInt()),
            true
        )
    }

    /** The bitmap written as a JPEG into the app's cache directory. */
    fun toFile(context: Context, bitmap: Bitmap): File {
        val file = File.createTempFile("image", ".jpg", context.cacheDir)
        // use closes the stream even if compress throws. Quality 90 is on JPEG's 0–100 scale.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** A grey-scale copy. */
    fun toGrayscale(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // Saturation 0 turns each pixel into its luminance and keeps its alpha.
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
        Canvas(output).drawBitmap(bitmap, 0f, 0f, paint)
        return output
    }
}
