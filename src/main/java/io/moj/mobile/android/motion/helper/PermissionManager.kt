package io.moj.mobile.android.motion.helper

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Asks for runtime permissions on behalf of fragments; the answer reaches the fragment's
 * onRequestPermissionsResult as usual.
 *
 * [request] asks once: a permission the user already turned down is not asked for again, so
 * screens that ask on every resume don't nag. [forceRequest] answers a tap of the user: it asks
 * again, or opens the app's system settings when the system would no longer show the dialog.
 */
class PermissionManager(context: Context) {

    private val context = context.applicationContext ?: context
    private val asked = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun request(fragment: Fragment, requestCode: Int, vararg permissions: String) {
        val missing = permissions.filterNot { isGranted(it) }
        if (missing.isEmpty()) return
        // A permission asked for before and still missing was turned down.
        if (missing.any { wasAsked(it) }) return
        ask(fragment, requestCode, missing)
    }

    fun forceRequest(fragment: Fragment, requestCode: Int, vararg permissions: String) {
        val missing = permissions.filterNot { isGranted(it) }
        if (missing.isEmpty()) return
        // Turned down with "don't ask again": only the system settings can grant it now.
        val blocked = missing.any { wasAsked(it) && !fragment.shouldShowRequestPermissionRationale(it) }
        if (blocked) {
            fragment.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            )
        } else {
            ask(fragment, requestCode, missing)
        }
    }

    private fun ask(fragment: Fragment, requestCode: Int, permissions: List<String>) {
        asked.edit().apply { permissions.forEach { putBoolean(it, true) } }.apply()
        @Suppress("DEPRECATION")
        fragment.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    private fun wasAsked(permission: String) = asked.getBoolean(permission, false)

    companion object {
        private const val PREFS_NAME = "permission_manager"
    }
}
