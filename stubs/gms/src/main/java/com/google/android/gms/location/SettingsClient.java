// Stands in for com.google.android.gms.location.SettingsClient (play-services-location), whose
// library asks the device's Google Play services app, which this host lacks. Checks the device's
// own setting instead: android.location.LocationManager (a run sets it with Robolectric's
// ShadowLocationManager.setLocationEnabled / setProviderEnabled). Off gives a ResolvableApiException
// (RESOLUTION_REQUIRED) whose resolution opens the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Checks whether the device's location settings allow the requests. */
public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        if (isLocationOn()) {
            source.setResult(new LocationSettingsResponse());
        } else {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, flags);
            source.setException(new ResolvableApiException(new Status(
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution)));
        }
        return source.getTask();
    }

    private boolean isLocationOn() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= 28 && !manager.isLocationEnabled()) return false;
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
