package io.moj.mobile.android.motion.util.extension

import android.content.Context
import io.moj.mobile.android.motion.App

/**
 * The app's Application, reached from any of its contexts (for its Koin container and its
 * managers); the same as getApp() (GetAppExtensions.kt), read as a property.
 */
val Context.app: App
    @JvmName("appOf") get() = getApp()
