package io.moj.mobile.module.utility.android.view

import android.content.res.ColorStateList
import android.widget.ProgressBar

import androidx.annotation.ColorInt

object ProgressBarUtils {

    /**
     * Tints the spinner (indeterminate drawable) and the progress drawable with one color.
     */
    fun applyTint(progressBar: ProgressBar, @ColorInt color: Int) {
        val tint = ColorStateList.valueOf(color)
        progressBar.indeterminateTintList = tint
        progressBar.progressTintList = tint
    }
}
