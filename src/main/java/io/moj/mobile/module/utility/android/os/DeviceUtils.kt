package io.moj.mobile.module.utility.android.os

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object DeviceUtils {

    /**
     * The versionName of the installed app, or "" when the package manager does not know it.
     */
    fun getAppVersion(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * True when the active network is connected (from API 23: has internet capability).
     */
    fun hasInternetConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            @Suppress("DEPRECATION")
            manager.activeNetworkInfo?.isConnected == true
        }
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The tutorial is due again when the app has been updated since the version that was saved
     * when it was last shown. Without a saved version there is nothing to compare, so it is not due
     * by this rule.
     */
    fun shouldShowTutorial(context: Context, savedAppVersion: String?): Boolean {
        if (savedAppVersion.isNullOrEmpty()) return false
        return savedAppVersion != getAppVersion(context)
    }
}
