/*
 * Hands the user's vehicles to the fragment that requested them, and the list is never null on
 * success. Other codes below 500 reach the error method with the call and the response. A 5xx or a
 * failed call only shows the fragment's retry dialog through BaseCallback.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.ui.BaseFragment;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Hands the user's vehicles to the listener (an empty list when the answer has none).
 */
public class GetVehiclesCallback<L extends BaseFragment & GetVehiclesCallback.Listener>
        extends BaseCallback<ListResponse<Vehicle>> {

    /**
     * The listener is typed as L so its listener methods can be called. BaseCallback keeps the
     * same fragment only as a private BaseFragment.
     */
    private final L listener;

    public GetVehiclesCallback(L listener, int requestCode, boolean isUserTriggered, Event timeoutEvent) {
        super(listener, requestCode, isUserTriggered, timeoutEvent);
        this.listener = listener;
    }

    public GetVehiclesCallback(L listener, int requestCode, boolean isUserTriggered) {
        this(listener, requestCode, isUserTriggered, Event.TIMEOUT);
    }

    @Override public void onResponseSuccess(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response) {
        ListResponse<Vehicle> body = response.body();
        // Collections.emptyList is immutable. A listener that adds to the list it receives would
        // throw UnsupportedOperationException, but only on this path.
        List<Vehicle> vehicles = body != null && body.getData() != null
                ? body.getData() : Collections.<Vehicle>emptyList();
        listener.onApiGetVehiclesSuccess(vehicles);
    }

    @Override public void onResponseError(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response) {
        listener.onApiGetVehiclesError(call, response);
    }

    public interface Listener {

        void onApiGetVehiclesSuccess(List<Vehicle> vehicles);

        void onApiGetVehiclesError(Call<ListResponse<Vehicle>> call, Response<ListResponse<Vehicle>> response);
    }
}
