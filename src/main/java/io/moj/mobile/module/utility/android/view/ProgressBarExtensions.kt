package io.moj.mobile.module.utility.android.view

import android.content.Context
import android.widget.ProgressBar

import androidx.annotation.AttrRes

import io.moj.mobile.module.utility.android.extension.resolveColorAttr

/**
 * Tints the progress bar with the color a theme attribute resolves to in the given context.
 */
fun ProgressBar.applyAttributeColor(context: Context, @AttrRes attr: Int) {
    ProgressBarUtils.applyTint(this, context.resolveColorAttr(attr))
}

@JvmName("applyAttributeColorTo")
fun applyAttributeColor(progressBar: ProgressBar, context: Context, @AttrRes attr: Int) =
    progressBar.applyAttributeColor(context, attr)
