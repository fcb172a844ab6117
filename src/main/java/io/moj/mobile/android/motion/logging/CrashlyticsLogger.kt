/*
 * Forwards SDK log calls to Crashlytics, mapping the java.util.logging level to an Android log
 * priority. Any attached throwable is also recorded as a non-fatal exception.
 */
package io.moj.mobile.android.motion.logging

import com.crashlytics.android.Crashlytics

import io.moj.java.sdk.logging.Log
import io.moj.mobile.module.utility.android.logging.LogUtils

import java.util.logging.Level

class CrashlyticsLogger : Log.Logger {
    override fun log(level: Level, tag: String, msg: String, tr: Throwable?) {
        Crashlytics.log(LogUtils.getAndroidLogLevel(level), tag, msg)
        if (tr != null) {
            Crashlytics.logException(tr)
        }
    }
}
