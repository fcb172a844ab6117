/*
 * Supplies the bubble marker style for the shared asset image loader. The loaded image is clipped
 * once, then turned into an ONLINE marker and an outlined OFFLINE marker at the chosen icon size.
 * Vehicles also get a DRIVING marker, built from the marker color alone with no use of the image.
 */
package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.graphics.Bitmap

import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.util.BitmapUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils

/*
 * PicassoLoadTarget extension that defines bubble marker style.
 */
class PicassoLoadBubbleIconsTarget<T : PicassoLoadTarget.Callback>(
    parent: T,
    private val asset: Asset,
    private val iconSize: MapMarkerUtils.IconSize = MapMarkerUtils.IconSize.SMALL,
) : PicassoLoadTarget<T>(parent, asset) {
    override val size: String
        get() = iconSize.name

    override fun buildBitmapMap(
        context: Context,
        imageBitmap: Bitmap,
        markerColor: Int,
    ): HashMap<AssetStatus, Bitmap?> {

        // Clipping happens once, so both status variants share the same clipped bitmap.
        val clippedBitmap = BitmapUtils.getBitmapClippedCircle(imageBitmap)
        return hashMapOf(
            AssetStatus.ONLINE to MapMarkerUtils.buildBubbleMarker(
                context = context,
                bitmap = clippedBitmap,
                markerColor = markerColor,
                iconSize = iconSize,
            ),
            AssetStatus.OFFLINE to MapMarkerUtils.buildBubbleMarker(
                context = context,
                markerColor = markerColor,
                bitmap = clippedBitmap,
                iconSize = iconSize,
                isOutline = true,
            ),
        ).apply {
            // Non-vehicle assets get no DRIVING entry, so the map holds two keys for them and
            // three for vehicles.
            if (asset.isVehicle) {
                this[AssetStatus.DRIVING] = MapMarkerUtils.buildDrivingCarMarker(context, markerColor)
            }
        }
    }

    override val type: String
        get() = "Bubble"
}
