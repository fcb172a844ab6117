package io.moj.mobile.module.utility.android.os

import android.content.Context
import android.content.Intent
import android.provider.Settings

object IntentUtils {

    /**
     * Makes the started activity the only one of a new task: everything below it is cleared, so
     * back leaves the app. Returns the same intent.
     */
    fun addClearBackstackFlags(intent: Intent): Intent =
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

    /**
     * Opens the system's wireless and network settings.
     */
    fun createNetworkSettingsIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }
}
