package io.moj.mobile.android.motion.util.extension

import android.content.Context
import io.moj.mobile.android.motion.App

/**
 * The app's Application, reached from any of its contexts (for its Koin container and its
 * managers).
 */
val Context.app: App
    @JvmName("appOf") get() = applicationContext as App

/** The same as [app], for the callers that ask for it as a function. */
fun Context.getApp(): App = app
