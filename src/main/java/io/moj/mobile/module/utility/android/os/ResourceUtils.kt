package io.moj.mobile.module.utility.android.os

import android.content.Context
import android.os.Build

import java.util.Locale

object ResourceUtils {

    /**
     * The locale the context's resources are shown in (the first of the configuration's list), or
     * the default locale without a context.
     */
    fun getLocale(context: Context?): Locale {
        val configuration = context?.resources?.configuration ?: return Locale.getDefault()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales.get(0) ?: Locale.getDefault()
        } else {
            @Suppress("DEPRECATION")
            configuration.locale ?: Locale.getDefault()
        }
    }
}
