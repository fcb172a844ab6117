// Stands in for com.google.android.gms.common.api.Status (play-services-basement), whose library
// needs the device's Google Play services app, which this host lacks. A status code, message and
// optional resolution intent, as the location-settings check and the Places stand-in report them.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/** The outcome of a Play services call; code 0 is success. */
public final class Status implements Result {
    private final int statusCode;
    private final String statusMessage;
    private final PendingIntent resolution;

    public Status(int statusCode) {
        this(statusCode, null, null);
    }

    public Status(int statusCode, String statusMessage) {
        this(statusCode, statusMessage, null);
    }

    public Status(int statusCode, String statusMessage, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", resolution=" + resolution
                + (statusMessage == null ? "" : ", message=" + statusMessage) + "}";
    }
}
