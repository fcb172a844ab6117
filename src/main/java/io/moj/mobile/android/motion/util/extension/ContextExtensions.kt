package io.moj.mobile.android.motion.util.extension

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.Toast
import androidx.annotation.BoolRes
import androidx.annotation.StringRes
import io.moj.java.sdk.logging.Log
import java.util.Locale

/** A boolean resource (feature flags). */
fun Context.getBoolean(@BoolRes id: Int): Boolean = resources.getBoolean(id)

@JvmName("getBooleanOf")
fun getBoolean(context: Context, @BoolRes id: Int): Boolean = context.getBoolean(id)

/**
 * A string in the app's default (English) texts, whatever the device's language: for analytics
 * names, which must not change with the language.
 */
fun Context.getDefaultString(@StringRes id: Int): String {
    val configuration = Configuration(resources.configuration).apply { setLocale(Locale.ENGLISH) }
    return createConfigurationContext(configuration).getString(id)
}

/**
 * Opens an intent meant for another app (maps, browser, dialer); when no app can take it, says so
 * instead of crashing. tag names the caller in the log.
 */
fun Context.startIntentForMapActivity(intent: Intent, tag: String?) {
    try {
        if (this !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w(tag ?: "startIntentForMapActivity", "No app for $intent")
        Toast.makeText(this, io.moj.mobile.android.motion.R.string.no_app_for_intent, Toast.LENGTH_SHORT).show()
    }
}

@JvmName("startIntentForMapActivityOf")
fun startIntentForMapActivity(context: Context, intent: Intent, tag: String?) =
    context.startIntentForMapActivity(intent, tag)
