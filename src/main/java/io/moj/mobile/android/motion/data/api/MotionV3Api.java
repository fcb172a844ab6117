/*
 * Declares the Retrofit endpoints the app calls for vehicles, trips, speeding violations and the
 * per-vehicle timeline with its notification settings. Each method only builds a Call, and nothing
 * is sent until the caller executes or enqueues it. Methods that carry the x-mojio-version header
 * pin that request to the dated API version. The others go out without the header.
 */
package io.moj.mobile.android.motion.data.api;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.stream.Settings;
import io.moj.java.sdk.model.values.SpeedingViolation;
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MotionV3Api  {

   @GET("mojios/{id}")
    @Headers("x-mojio-version: 2018-09-01")
    Call<Mojio> getMojio(@Path( "id" ) final String vehicleId );

    /**
     * Returns a bare list, while getVehicleTrips wraps its results in ListResponse and getTimeline
     * wraps its items in DataResponse.
     */
    @GET("vehicles/{vehicleId}/trips/{id}/speedingviolations")
    Call<List<SpeedingViolation>> getTripSpeedingViolations(@Path("vehicleId") final String vehicleId,
                                                            @Path("id") final String tripId );


    @GET("trips")
    Call<ListResponse<Trip>> getVehicleTrips(@Query( "vehicleId") String vehicleId);


    @GET("trips/{tripId}")
    @Headers("x-mojio-version: 2018-09-01")
    Call<Trip> getVehicleTrip(@Path("tripId")  String tripId);

    /**
     * The from argument is sent as the to query parameter, and take is sent as the take parameter.
     */
    @GET("timeline/assets/{id}")
    @Headers("x-mojio-version: 2018-09-01")
    Call<DataResponse<TimelineItem>> getTimeline(@Path("id") String vehicleId,
                                                 @Query("to") final String from,
                                                 @Query("take") int take);


    @GET("timeline/assets/{id}/notificationsettings")
    @Headers("x-mojio-version: 2018-09-01")
    Call<Settings> getVehicleActivitySettings(@Path("id") String vehicleId);


    /**
     * Sends settings as the request body, and the reply is a MessageResponse rather than the
     * updated Settings.
     */
    @Headers("x-mojio-version: 2018-09-01")
    @PUT("timeline/assets/{id}/notificationsettings")
    Call<MessageResponse> updateVehicleActivitySettings(@Path("id") String vehicleId,
                                                        @Body final Settings settings);



}
