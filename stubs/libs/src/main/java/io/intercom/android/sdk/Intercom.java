// Stands in for Intercom (io.intercom.android:intercom-sdk-base). The versions served (9.1.0 and newer)
// no longer hold io.intercom.android.sdk.commons.utilities.DeviceUtils, which SettingsAboutPresenter
// imports, and they need OkHttp 4 / Okio 2 against the app's OkHttp 3.14; Intercom's own servers are
// not to be had here either. A plain stand-in for what App, LogoutTask, NavigationFragment,
// FcmMessagingService, FcmRegistrationService and SettingsAboutPresenter call; what it is told is kept
// in memory for a run to read.
package io.intercom.android.sdk;

import android.app.Application;

/** The Intercom client: remembers its keys and counts help center displays and logouts. */
public class Intercom {
    private static Intercom client = new Intercom(null, null);

    private final String apiKey;
    private final String appId;
    private int helpCenterDisplays;
    private int logouts;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    /** Sets up the client with the app's keys. */
    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
    }

    /** The client; before initialize, one with no keys. */
    public static synchronized Intercom client() {
        return client;
    }

    /** Opens the help center; here it is counted. */
    public synchronized void displayHelpCenter() {
        helpCenterDisplays++;
    }

    /** Logs the user out of Intercom; here it is counted. */
    public synchronized void logout() {
        logouts++;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public synchronized int getHelpCenterDisplays() {
        return helpCenterDisplays;
    }

    public synchronized int getLogouts() {
        return logouts;
    }
}
