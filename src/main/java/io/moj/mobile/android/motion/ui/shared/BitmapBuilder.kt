package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.graphics.Bitmap

/*
 * A marker style: builds every status variant of an asset's marker from its image, and names the
 * style for the cache keys.
 */
interface BitmapBuilder {

    // The icon size of the style (a MapMarkerUtils.IconSize name).
    val size: String

    // The shape of the style, e.g. "Bubble" or "Circle".
    val type: String

    /**
     * Follows the asset id and the status suffix in a cache key, so that styles (and sizes of one
     * style) never share an entry. Example: "_Bubble_LARGE".
     */
    val cacheSuffix: String
        get() = "_${type}_$size"

    /**
     * One marker bitmap per status. [markerColor] is a colour int.
     */
    fun buildBitmapMap(
        context: Context,
        imageBitmap: Bitmap,
        markerColor: Int,
    ): HashMap<AssetStatus, Bitmap?>
}
