// Stands in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry serves and
// whose reporting host is not to be had here. App starts it through Fabric.with and CrashlyticsLogger
// sends it log lines and exceptions; they are kept in memory, in LOGS and EXCEPTIONS, for a run to read.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.fabric.sdk.android.Kit;

/** Keeps what it is told to log or record. */
public class Crashlytics extends Kit {
    /** Log lines in the order they came, each as "priority/tag: message". */
    public static final List<String> LOGS = Collections.synchronizedList(new ArrayList<String>());
    /** Recorded non-fatal exceptions in the order they came. */
    public static final List<Throwable> EXCEPTIONS = Collections.synchronizedList(new ArrayList<Throwable>());

    public Crashlytics() {
    }

    /** Records a log line with an android.util.Log priority. */
    public static void log(int priority, String tag, String msg) {
        LOGS.add(priority + "/" + tag + ": " + msg);
    }

    /** Records a non-fatal exception. */
    public static void logException(Throwable throwable) {
        EXCEPTIONS.add(throwable);
    }
}
