// Stands in for Anko (org.jetbrains.anko:anko-sdk*), which no registry serves. MapMarkerUtils uses its
// one extension property TextView.textColor.
package org.jetbrains.anko

import android.widget.TextView

/** The text colour of the TextView: reads its current colour, sets it with setTextColor. */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
