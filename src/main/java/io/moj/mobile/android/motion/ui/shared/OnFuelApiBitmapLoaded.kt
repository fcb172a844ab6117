/*
 * Callback interface that hands a loaded Drawable to its implementer.
 */
package io.moj.mobile.android.motion.ui.shared

import android.graphics.drawable.Drawable

interface OnFuelApiBitmapLoaded {

    fun onFuelApiBitmapLoaded(bitmapDrawable: Drawable)
}
