// Stands in for com.google.android.gms.common.api.Result (play-services-basement), whose library
// needs the device's Google Play services app, which this host lacks.
package com.google.android.gms.common.api;

/** Something that carries a Status. */
public interface Result {
    Status getStatus();
}
