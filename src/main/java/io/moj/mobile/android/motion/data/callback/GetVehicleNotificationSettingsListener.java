package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.stream.Settings;

import retrofit2.Call;
import retrofit2.Response;

/**
 * What {@link GetVehicleNotificationSettingsCallback.Listener} hears. Declared in Java so listeners
 * may take the values as nullable or not.
 */
public interface GetVehicleNotificationSettingsListener {

    void onApiGetVehicleNotificationSettingsSuccess(Settings notificationSettings);

    void onApiGetVehicleNotificationSettingsError(Call<Settings> call, Response<Settings> response);
}
