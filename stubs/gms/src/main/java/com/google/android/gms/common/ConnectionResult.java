// Stands in for com.google.android.gms.common.ConnectionResult (play-services-basement), whose
// library needs the device's Google Play services app, which this host lacks. Same code values.
package com.google.android.gms.common;

/** The outcome of connecting to Play services. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
