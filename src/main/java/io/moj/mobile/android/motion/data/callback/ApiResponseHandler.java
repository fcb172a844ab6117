package io.moj.mobile.android.motion.data.callback;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The two outcomes every {@link BaseCallback} hands to its subclass. Declared in Java so that
 * subclasses may take the call and response as nullable or not.
 *
 * @param <T> type of the response body
 */
public interface ApiResponseHandler<T> {

    /**
     * A 2xx response.
     */
    void onResponseSuccess(Call<T> call, Response<T> response);

    /**
     * A non-2xx response below 500.
     */
    void onResponseError(Call<T> call, Response<T> response);
}
