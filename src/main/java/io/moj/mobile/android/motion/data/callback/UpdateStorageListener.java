package io.moj.mobile.android.motion.data.callback;

import retrofit2.Call;
import retrofit2.Response;

/**
 * What {@link UpdateStorageCallback.Listener} hears. Declared in Java so listeners may take the
 * values as nullable or not.
 */
public interface UpdateStorageListener {

    void onUpdateStorageSuccess(String storageData, int requestCode);

    void onUpdateStorageError(Call<String> call, Response<String> response, int requestCode);
}
