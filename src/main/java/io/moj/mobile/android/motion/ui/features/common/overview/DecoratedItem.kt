/*
 * Holds the display data for one overview tile: its type, icon and color resource ids, title text
 * and optional count, plus an optional Intent.
 */
package io.moj.mobile.android.motion.ui.features.common.overview

import android.content.Intent

data class DecoratedItem(
    val itemType: OverviewStatusItemType,
    val backgroundIconResId: Int = 0,
    val foregroundIconResId: Int,
    val iconColorResId: Int,
    val titleRes: String,
    val numberOfItems: Int = 0,
    val showNumOfItems: Boolean = false

) {
    /**
     * Declared outside the primary constructor, so equals, hashCode, copy and toString ignore it.
     */
    var intent: Intent? = null

    /**
     * The intent parameter has no default, so calls that pass it resolve here and not to the
     * primary constructor.
     */
    constructor(
        itemType: OverviewStatusItemType,
        backgroundIconResId: Int = 0,
        foregroundIconResId: Int,
        iconColorResId: Int = 0,
        titleRes: String,
        numberOfItems: Int = 0,
        showNumOfItems: Boolean = false,
        intent: Intent?
    ) : this(
        itemType,
        backgroundIconResId,
        foregroundIconResId,
        iconColorResId,
        titleRes,
        numberOfItems,
        showNumOfItems
    ) {
        this.intent = intent
    }
}
