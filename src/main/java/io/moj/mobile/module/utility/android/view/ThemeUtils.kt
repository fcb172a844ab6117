package io.moj.mobile.module.utility.android.view

import android.content.Context
import android.util.TypedValue

import androidx.annotation.AttrRes

object ThemeUtils {

    /**
     * The theme attribute resolved through references: data holds a literal value such as a color,
     * resourceId the resource it finally pointed at (0 for a literal). An attribute the theme
     * lacks gives an empty TypedValue (TYPE_NULL, data and resourceId 0).
     */
    fun getTypedValue(context: Context, @AttrRes attr: Int): TypedValue {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value
    }
}
