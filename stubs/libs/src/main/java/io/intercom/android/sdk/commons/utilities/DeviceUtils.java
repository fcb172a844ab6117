// Stands in for Intercom (io.intercom.android:intercom-sdk-base). The versions served (9.1.0 and newer)
// no longer hold io.intercom.android.sdk.commons.utilities.DeviceUtils, which SettingsAboutPresenter
// imports, and they need OkHttp 4 / Okio 2 against the app's OkHttp 3.14; Intercom's own servers are
// not to be had here either. A plain stand-in for what App, LogoutTask, NavigationFragment,
// FcmMessagingService, FcmRegistrationService and SettingsAboutPresenter call; what it is told is kept
// in memory for a run to read.
package io.intercom.android.sdk.commons.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Facts about the device and the app. */
public class DeviceUtils {
    /** The app's version name, or "" when it has none. */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }
}
