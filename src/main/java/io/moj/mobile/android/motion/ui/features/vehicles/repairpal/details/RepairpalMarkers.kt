package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import io.moj.mobile.android.motion.util.MapMarkerUtils

/**
 * The bubble marker of a shop on its map card: [vectorDrawable] on a circle of
 * [circleBackgroundColor], the icon filling [scale] of the bubble.
 */
fun MapMarkerUtils.buildBubbleMarker(
    context: Context,
    vectorDrawable: Drawable?,
    circleBackgroundColor: Int,
    iconSize: MapMarkerUtils.IconSize,
    scale: Float
): Bitmap? = buildBubbleMarker(
    context,
    drawable = vectorDrawable,
    markerColor = circleBackgroundColor,
    iconSize = iconSize,
    iconFillRatio = scale
)
