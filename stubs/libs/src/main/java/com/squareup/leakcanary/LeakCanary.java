// Stands in for LeakCanary 1.x (com.squareup.leakcanary), a debugging aid: the served 1.6.3 keeps its
// installation in static state and refuses a second install, which fails every Robolectric test after
// the first (each test makes a new Application in the same JVM). No heap analysis runs here.
package com.squareup.leakcanary;

import android.app.Application;
import android.content.Context;

public final class LeakCanary {

    /** The application that asked to be watched last; null until install is called. */
    public static volatile Application installedIn;

    private LeakCanary() {}

    /** There is no separate analyzer process here. */
    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }

    public static void install(Application application) {
        installedIn = application;
    }
}
