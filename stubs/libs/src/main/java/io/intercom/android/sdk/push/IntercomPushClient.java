// Stands in for Intercom (io.intercom.android:intercom-sdk-base). The versions served (9.1.0 and newer)
// no longer hold io.intercom.android.sdk.commons.utilities.DeviceUtils, which SettingsAboutPresenter
// imports, and they need OkHttp 4 / Okio 2 against the app's OkHttp 3.14; Intercom's own servers are
// not to be had here either. A plain stand-in for what App, LogoutTask, NavigationFragment,
// FcmMessagingService, FcmRegistrationService and SettingsAboutPresenter call; what it is told is kept
// in memory for a run to read.
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Recognises Intercom's pushes (receiver "intercom_sdk") and keeps the tokens and pushes handed to it. */
public class IntercomPushClient {
    /** Tokens sent to Intercom, in order. */
    public static final List<String> TOKENS = Collections.synchronizedList(new ArrayList<String>());
    /** Pushes handed to Intercom, in order. */
    public static final List<Map<String, String>> PUSHES =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public IntercomPushClient() {
    }

    public void sendTokenToIntercom(Application application, String token) {
        TOKENS.add(token);
    }

    /** Whether the push is Intercom's: its "receiver" is "intercom_sdk". */
    public boolean isIntercomPush(Map<String, String> message) {
        return "intercom_sdk".equals(message.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> message) {
        PUSHES.add(message);
    }
}
