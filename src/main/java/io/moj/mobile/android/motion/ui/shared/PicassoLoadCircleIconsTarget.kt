/*
 * Supplies the circle marker style for the shared asset image loader. The image is scaled to 60dp
 * in pixels and clipped, then turned into an ONLINE marker and an outlined OFFLINE marker. Unlike
 * the bubble style, no DRIVING variant is built, and iconSize only feeds the size name, never the
 * markers.
 */
package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.graphics.Bitmap

import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.module.utility.android.image.BitmapUtils

/*
 * PicassoLoadTarget extension that defines circle marker style.
 */
class PicassoLoadCircleIconsTarget<T : PicassoLoadTarget.Callback>(
    parent: T,
    asset: Asset,
    private val iconSize: MapMarkerUtils.IconSize = MapMarkerUtils.IconSize.SMALL,
) : PicassoLoadTarget<T>(parent, asset) {

    override val size: String
        get() = iconSize.name

    override fun buildBitmapMap(
        context: Context,
        imageBitmap: Bitmap,
        markerColor: Int,
    ): HashMap<AssetStatus, Bitmap?> {
        // Resize the input bitmap to 60dp before clipping it.
        val imageBitmapScaled = context.resources.displayMetrics.density.let {
            // toInt truncates the pixel size, so density 2.0 gives 120 px and density 1.33 gives
            // 79 px.
            BitmapUtils.resize(imageBitmap, (60 * it).toInt())
        }
        val clippedBitmap =
            io.moj.mobile.android.motion.util.BitmapUtils.getBitmapClippedCircle(imageBitmapScaled)
        return hashMapOf(
            AssetStatus.ONLINE to MapMarkerUtils.buildCircleMarker(
                context = context,
                bitmap = clippedBitmap,
                markerColor = markerColor,
            ),
            AssetStatus.OFFLINE to MapMarkerUtils.buildCircleMarker(
                context = context,
                bitmap = clippedBitmap,
                markerColor = markerColor,
                isOutline = true,
            ),
        )
    }

    override val type: String
        get() = "Circle"
}
