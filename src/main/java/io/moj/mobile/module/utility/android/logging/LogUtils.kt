package io.moj.mobile.module.utility.android.logging

import android.util.Log

import java.util.logging.Level

object LogUtils {

    /**
     * The android.util.Log priority for a java.util.logging level: SEVERE is ERROR, WARNING is
     * WARN, INFO and CONFIG are INFO, FINE and FINER are DEBUG, anything lower is VERBOSE.
     */
    fun getAndroidLogLevel(level: Level): Int {
        val value = level.intValue()
        return when {
            value >= Level.SEVERE.intValue() -> Log.ERROR
            value >= Level.WARNING.intValue() -> Log.WARN
            value >= Level.CONFIG.intValue() -> Log.INFO
            value >= Level.FINER.intValue() -> Log.DEBUG
            else -> Log.VERBOSE
        }
    }
}
