/*
 * Each constant builds its Snackbar through make, which calls the platform's Snackbar.make and
 * then passes the result to the constant's style hook. The Snackbar is returned unshown, so the
 * caller still has to show it.
 */
package io.moj.mobile.android.motion.ui.shared

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.R as MaterialR
import com.google.android.material.snackbar.Snackbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

/**
 * Snackbars in the app's colours: DEFAULT is the platform look, PRIMARY uses the theme's primary
 * background and foreground colours.
 */
enum class ThemedSnackbar {
    DEFAULT,
    PRIMARY {
        override fun style(snackbar: Snackbar) {
            val context = snackbar.view.context
            snackbar.view.setBackgroundColor(context.resolveColorAttr(R.attr.primaryBackgroundColor))
            val foreground = context.resolveColorAttr(R.attr.primaryForegroundColor)
            // The text view is found by Material's own id, and the safe call skips recolouring it
            // if the layout has no such view.
            snackbar.view.findViewById<TextView>(MaterialR.id.snackbar_text)?.setTextColor(foreground)
            snackbar.setActionTextColor(foreground)
        }
    };

    /**
     * DEFAULT keeps this empty hook, so Material's own styling stays untouched.
     */
    protected open fun style(snackbar: Snackbar) {}

    fun make(view: View, text: CharSequence, duration: Int): Snackbar =
        Snackbar.make(view, text, duration).also { style(it) }

    /**
     * Resolves the string resource through the view's resources and then takes the text overload's
     * path, so both overloads get styled.
     */
    fun make(view: View, @StringRes textRes: Int, duration: Int): Snackbar =
        make(view, view.resources.getText(textRes), duration)
}
