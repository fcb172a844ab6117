package io.moj.mobile.android.motion.util.extension

import android.content.Context
import io.moj.mobile.android.motion.App

/**
 * The application object behind any context; it must be [App].
 */
fun Context.getApp(): App = applicationContext as App
