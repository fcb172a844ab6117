/*
 * Hands one vehicle fetched by a screen to that fragment. A 2xx passes the body, which may be
 * null. Any other code below 500 passes the call and the response. A 5xx or a failed call only
 * shows the fragment's retry dialog through BaseCallback.
 */
package io.moj.mobile.android.motion.data.callback;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.analytics.Event;
import io.moj.mobile.android.motion.ui.BaseFragment;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Hands one vehicle to the listener.
 */
public class GetVehicleCallback<L extends BaseFragment & GetVehicleCallback.Listener>
        extends BaseCallback<Vehicle> {

    /**
     * The listener is kept here typed as L because BaseCallback holds the same fragment only
     * privately and as a BaseFragment, which has no listener methods.
     */
    private final L listener;

    public GetVehicleCallback(L listener, int requestCode, boolean isUserTriggered, Event timeoutEvent) {
        super(listener, requestCode, isUserTriggered, timeoutEvent);
        this.listener = listener;
    }

    public GetVehicleCallback(L listener, int requestCode, boolean isUserTriggered) {
        this(listener, requestCode, isUserTriggered, Event.TIMEOUT);
    }

    @Override public void onResponseSuccess(Call<Vehicle> call, Response<Vehicle> response) {
        listener.onApiGetVehicleSuccess(response.body());
    }

    @Override public void onResponseError(Call<Vehicle> call, Response<Vehicle> response) {
        listener.onApiGetVehicleError(call, response);
    }

    public interface Listener {

        void onApiGetVehicleSuccess(Vehicle vehicle);

        void onApiGetVehicleError(Call<Vehicle> call, Response<Vehicle> response);
    }
}
