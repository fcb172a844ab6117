// Stands in for com.google.firebase.FirebaseApp (firebase-common), whose services need Google's
// Firebase servers and the device's Play services app, which this host lacks. Initialising only
// remembers the application context; FirebaseInstanceId and FirebaseMessagingService need nothing more.
package com.google.firebase;

import android.content.Context;

/** The app's Firebase set-up. */
public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static volatile FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Sets up (or, for a new Application, sets up again) the default app and returns it. */
    public static FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FirebaseApp current = instance;
        if (current == null || current.applicationContext != app) {
            current = new FirebaseApp(app);
            instance = current;
        }
        return current;
    }

    /** The default app; throws IllegalStateException before initializeApp, as the real one does. */
    public static FirebaseApp getInstance() {
        FirebaseApp current = instance;
        if (current == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return current;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getName() {
        return DEFAULT_APP_NAME;
    }
}
