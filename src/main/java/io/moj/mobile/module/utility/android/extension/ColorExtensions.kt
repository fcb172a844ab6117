package io.moj.mobile.module.utility.android.extension

import android.content.Context
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * The color a theme attribute resolves to in this context's theme. The attribute may hold a color
 * directly or reference a color resource (a state list gives its default color). An attribute the
 * theme does not define gives 0 (transparent).
 */
@ColorInt
fun Context.resolveColorAttr(@AttrRes attr: Int): Int {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return 0
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

@ColorInt
@JvmName("resolveColorAttrOf")
fun resolveColorAttr(context: Context, @AttrRes attr: Int): Int = context.resolveColorAttr(attr)

/**
 * The color resource id a theme attribute points at, for APIs that take a resource id. 0 when the
 * attribute is undefined or holds a literal color rather than a reference.
 */
@ColorRes
fun Context.resolveColorAttrToRes(@AttrRes attr: Int): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true)) value.resourceId else 0
}

/**
 * The color of a color resource, resolved against this context's theme. Callers also pass theme
 * attributes here (a card's title colour is one or the other), which resolve as [resolveColorAttr].
 */
@ColorInt
fun Context.resolveColorId(@ColorRes colorId: Int): Int =
    if (resources.getResourceTypeName(colorId) == "attr") resolveColorAttr(colorId)
    else ContextCompat.getColor(this, colorId)

@ColorInt
@JvmName("resolveColorIdOf")
fun resolveColorId(context: Context, @ColorRes colorId: Int): Int = context.resolveColorId(colorId)

/**
 * The color of a color resource; the same as [resolveColorId].
 */
@ColorInt
fun Context.resolveColorRes(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

@ColorInt
@JvmName("resolveColorResOf")
fun resolveColorRes(context: Context, @ColorRes colorRes: Int): Int = context.resolveColorRes(colorRes)
