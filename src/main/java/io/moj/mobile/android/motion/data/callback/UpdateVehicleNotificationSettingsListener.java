package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.response.MessageResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * What {@link UpdateVehicleNotificationSettingsCallback.Listener} hears. Declared in Java so
 * listeners may take the values as nullable or not.
 */
public interface UpdateVehicleNotificationSettingsListener {

    void onApiUpdateVehicleNotificationSettingsSuccess(MessageResponse response);

    void onApiUpdateVehicleNotificationSettingsError(Call<MessageResponse> call, Response<MessageResponse> response);
}
