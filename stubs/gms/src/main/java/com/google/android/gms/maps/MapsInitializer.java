// Stands in for com.google.android.gms.maps.MapsInitializer (play-services-maps), whose library needs
// the device's Google Play services app, which this host lacks. The stand-in maps need no set-up.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** Prepares the maps classes before use. */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Always ConnectionResult.SUCCESS: nothing needs loading. */
    public static synchronized int initialize(Context context) {
        if (context == null) throw new NullPointerException("Context is null");
        return ConnectionResult.SUCCESS;
    }
}
