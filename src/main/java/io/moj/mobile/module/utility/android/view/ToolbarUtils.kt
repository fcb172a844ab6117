package io.moj.mobile.module.utility.android.view

import android.graphics.drawable.Drawable

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat

import io.moj.mobile.module.utility.android.extension.resolveColorAttr

object ToolbarUtils {

    /**
     * Makes the toolbar the activity's action bar with the title from a string resource; 0 leaves
     * the title empty. showBack shows the Up button.
     */
    fun setupActionBar(activity: AppCompatActivity, toolbar: Toolbar, showBack: Boolean, @StringRes titleResId: Int) {
        setupActionBar(activity, toolbar, showBack, if (titleResId != 0) activity.getText(titleResId) else null)
    }

    /**
     * Makes the toolbar the activity's action bar with the given title (null: empty) and subtitle
     * (null: none). showBack shows the Up button.
     */
    @JvmOverloads
    fun setupActionBar(
        activity: AppCompatActivity,
        toolbar: Toolbar,
        showBack: Boolean,
        title: CharSequence?,
        subtitle: CharSequence? = null
    ) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(showBack)
            setHomeButtonEnabled(showBack)
            // The title is always shown, empty when there is none, so the activity label never
            // takes its place.
            setDisplayShowTitleEnabled(true)
            this.title = title ?: ""
            this.subtitle = subtitle
        }
    }

    /** A back arrow as the navigation icon, tinted with the color of the theme attribute. */
    fun setupBackNavigation(toolbar: Toolbar, @AttrRes colorAttr: Int) {
        setNavigationIcon(toolbar, androidx.appcompat.R.drawable.abc_ic_ab_back_material, colorAttr)
    }

    /** A close (X) icon as the navigation icon, tinted with the color of the theme attribute. */
    fun setupCloseNavigation(toolbar: Toolbar, @AttrRes colorAttr: Int) {
        setNavigationIcon(toolbar, androidx.appcompat.R.drawable.abc_ic_clear_material, colorAttr)
    }

    /** A menu (three bars) icon as the navigation icon, in the color of the theme attribute. */
    fun setupMenuNavigation(toolbar: Toolbar, @AttrRes colorAttr: Int) {
        toolbar.navigationIcon = DrawerArrowDrawable(toolbar.context).apply {
            color = toolbar.context.resolveColorAttr(colorAttr)
        }
    }

    private fun setNavigationIcon(toolbar: Toolbar, @DrawableRes iconRes: Int, @AttrRes colorAttr: Int) {
        val icon: Drawable = AppCompatResources.getDrawable(toolbar.context, iconRes) ?: return
        val tinted = DrawableCompat.wrap(icon.mutate())
        DrawableCompat.setTint(tinted, toolbar.context.resolveColorAttr(colorAttr))
        toolbar.navigationIcon = tinted
    }
}
