package io.moj.mobile.module.utility.android.os

import android.content.Context
import android.content.pm.PackageManager

object PackageUtils {

    private const val META_DATA_API_KEY = "com.google.android.geo.API_KEY"

    /**
     * The Google API key from the manifest's application meta-data, or null when there is none.
     */
    fun getApiKey(context: Context): String? {
        return try {
            val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            info.metaData?.getString(META_DATA_API_KEY)?.takeIf { it.isNotEmpty() }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
