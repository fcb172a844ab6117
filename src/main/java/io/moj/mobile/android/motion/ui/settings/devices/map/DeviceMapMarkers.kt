package io.moj.mobile.android.motion.ui.settings.devices.map

import android.content.Context
import android.graphics.Bitmap
import io.moj.mobile.android.motion.util.MapMarkerUtils

/**
 * The bubble marker of a device on its map: [iconBitmap] in a bubble of [markerColor], the icon
 * filling [fillRatio] of it. A highlighted marker (the selected device) has no white border; a
 * temperature marker shows its icon in grey, as a reading rather than a place.
 */
fun MapMarkerUtils.buildBubbleMarker(
    context: Context,
    iconBitmap: Bitmap,
    markerColor: Int,
    iconSize: MapMarkerUtils.IconSize,
    isHighlighted: Boolean,
    fillRatio: Float,
    isTemperature: Boolean
): Bitmap? = buildBubbleMarker(
    context,
    iconBitmap,
    markerColor,
    iconSize,
    grayScale = isTemperature,
    iconFillRatio = fillRatio,
    whiteBorder = !isHighlighted
)
