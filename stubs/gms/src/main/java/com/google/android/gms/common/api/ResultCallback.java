// Stands in for com.google.android.gms.common.api.ResultCallback (play-services-basement), whose
// library needs the device's Google Play services app, which this host lacks.
package com.google.android.gms.common.api;

/** Receives a Result. */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
