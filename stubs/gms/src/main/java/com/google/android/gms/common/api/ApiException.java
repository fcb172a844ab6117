// Stands in for com.google.android.gms.common.api.ApiException (play-services-basement), whose
// library needs the device's Google Play services app, which this host lacks. A failed call's Status.
package com.google.android.gms.common.api;

/** A Play services call failed with a Status. */
public class ApiException extends Exception {
    protected final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
