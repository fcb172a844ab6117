// Stands in for com.google.android.gms.common.api.ResolvableApiException (play-services-basement),
// whose library needs the device's Google Play services app, which this host lacks. A failure the
// user can fix through the status's resolution (here: the system's location settings screen).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** An ApiException with a resolution intent. */
public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }

    public PendingIntent getResolution() {
        return mStatus.getResolution();
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (getResolution() == null) return;
        activity.startIntentSenderForResult(getResolution().getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
