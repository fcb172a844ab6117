package io.moj.mobile.android.motion.ui.settings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R

/**
 * Fills a settings row: a container holding an icon (img_icon), a title (txt_title) and a
 * subtitle (txt_subtitle). Every overload returns the subtitle view, which the caller fills in
 * later (a name, an email, a unit, a device's details).
 *
 * A resource id of 0 means "none": a row without a subtitle has its subtitle view gone, a row
 * without an icon has its icon view gone. An icon colour of 0 leaves the icon untinted.
 */
object SettingsViewUtils {

    fun initSetting(container: View, @StringRes titleResId: Int, @StringRes subTitleResId: Int): TextView =
        initSetting(container, titleResId, subTitleResId, 0, 0)

    fun initSetting(
        container: View,
        @StringRes titleResId: Int,
        @StringRes subTitleResId: Int,
        @DrawableRes iconResId: Int,
        @ColorInt iconColor: Int
    ): TextView {
        val subtitle = initSetting(container, container.context.getString(titleResId), iconResId, iconColor)
        if (subTitleResId != 0) {
            subtitle.setText(subTitleResId)
            subtitle.visibility = View.VISIBLE
        }
        return subtitle
    }

    fun initSetting(container: View, @StringRes titleResId: Int, @DrawableRes iconResId: Int, @ColorInt iconColor: Int): TextView =
        initSetting(container, container.context.getString(titleResId), iconResId, iconColor)

    fun initSetting(container: View, title: String, @DrawableRes iconResId: Int, @ColorInt iconColor: Int): TextView {
        container.findViewById<ImageView>(R.id.img_icon)?.let { icon ->
            if (iconResId == 0) {
                icon.visibility = View.GONE
            } else {
                icon.setImageResource(iconResId)
                if (iconColor != 0) icon.setColorFilter(iconColor)
                icon.visibility = View.VISIBLE
            }
        }
        container.findViewById<TextView>(R.id.txt_title).text = title
        return container.findViewById<TextView>(R.id.txt_subtitle).apply {
            visibility = View.GONE
        }
    }

    /**
     * A disabled row is dimmed and takes no clicks (a disabled view does not call its click
     * listener); its visibility is left as it is.
     */
    fun initSetting(
        container: View,
        title: String,
        @DrawableRes iconResId: Int,
        @ColorInt iconColor: Int,
        enabled: Boolean
    ): TextView {
        val subtitle = initSetting(container, title, iconResId, iconColor)
        container.isEnabled = enabled
        container.alpha = if (enabled) 1f else DISABLED_ALPHA
        return subtitle
    }

    private const val DISABLED_ALPHA = 0.5f
}
