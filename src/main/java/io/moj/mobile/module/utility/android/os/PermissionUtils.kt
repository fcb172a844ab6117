package io.moj.mobile.module.utility.android.os

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionUtils {

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Fine or coarse location is granted.
     */
    fun hasLocationPermissions(context: Context): Boolean =
        hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasCameraPermission(context: Context): Boolean = hasPermission(context, Manifest.permission.CAMERA)

    /**
     * The camera is denied and the system will no longer ask ("don't ask again"), which is the
     * case when no rationale should be shown for a denied permission.
     */
    fun hasCameraPermissionBeenDeniedForever(context: Context, fragment: Fragment): Boolean =
        !hasCameraPermission(context) && !fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)

    /**
     * The results of a permission request: true only when there is at least one result and all
     * are granted. An interrupted request delivers an empty array.
     */
    fun isPermissionGranted(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /**
     * Opens this app's page in the system settings, where permissions can be granted by hand.
     */
    fun getAppSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
}
