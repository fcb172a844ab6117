// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

import io.moj.java.sdk.model.Geofence;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.response.ListResponse;
import io.moj.java.sdk.model.response.MessageResponse;
import io.moj.java.sdk.model.response.TransactionResponse;
import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.java.sdk.model.values.DeviceConfiguration;
import io.moj.java.sdk.model.values.DiagnosticCode;
import io.moj.java.sdk.model.values.DtcStatusUpdate;
import io.moj.java.sdk.model.values.Email;
import io.moj.java.sdk.model.values.PhoneNumber;
import io.moj.java.sdk.model.values.Polyline;
import io.moj.java.sdk.model.values.VinDetails;
import io.moj.java.sdk.model.values.WifiRadio;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The REST API. Conventions shared by MojioStorageApi and MojioPushApi:
 * <ul>
 * <li>Base URL: Environment.getApiUrl(2) + "/" (push: getPushUrl(2) + "/"); paths are relative.</li>
 * <li>Every request carries "Authorization: Bearer &lt;access token&gt;"; 401 means the token is
 * expired or unknown.</li>
 * <li>JSON in UTF-8. Field names are the model classes' field names (PascalCase: Id, VehicleId, VIN,
 * LicensePlate...); enums travel as their constant names ("HIGH", "MILES"); times are epoch millis
 * unless the model says ISO 8601; absent means null.</li>
 * <li>Collections answer {"Data": [...]}; query "top" caps the count, "orderby" is a field name
 * with an optional " asc"/" desc".</li>
 * <li>PUT bodies are partial: only the fields sent change (the client omits nulls).</li>
 * <li>Errors are non-2xx with a MessageResponse body: {"Message": "...", "ModelState": {"Field": ["..."]}}.</li>
 * </ul>
 */
public interface MojioRestApi {

    @GET("mojios")
    Call<ListResponse<Mojio>> getMojios();

    @GET("mojios")
    Call<ListResponse<Mojio>> getMojios(@QueryMap Query query);

    /** Releases the device from the account: it no longer reports to the user. */
    @DELETE("mojios/{id}")
    Call<MessageResponse> deleteMojio(@Path("id") String mojioId);

    /**
     * Claims a device for the user by its IMEI (the body's only field): 404 when no device has
     * that IMEI, 409 when the device already has an owner.
     */
    @PUT("mojios")
    Call<Mojio> claimMojio(@Body Mojio mojio);

    @GET("mojios/{id}/configuration")
    Call<DeviceConfiguration> getDeviceConfiguration(@Path("id") String mojioId);

    /** TransactionId is non-empty while the device has not applied the change yet. */
    @PUT("mojios/{id}/configuration")
    Call<TransactionResponse> updateDeviceConfiguration(@Path("id") String mojioId, @Body DeviceConfiguration configuration);

    /**
     * Changes the fields present in wifiRadio (Ssid, Password, Status: CONNECTED turns the hotspot
     * on, DISCONNECTED off); TransactionId is non-empty while the device has not applied it yet.
     */
    @PUT("mojios/{id}/wifiradio")
    Call<TransactionResponse> updateWifiRadio(@Path("id") String mojioId, @Body WifiRadio wifiRadio);

    @GET("vehicles")
    Call<ListResponse<Vehicle>> getVehicles();

    @GET("vehicles")
    Call<ListResponse<Vehicle>> getVehicles(@QueryMap Query query);

    @GET("vehicles/{id}")
    Call<Vehicle> getVehicle(@Path("id") String vehicleId);

    /** Changes the fields present in vehicle (e.g. Name, LicensePlate, VIN, Odometer); answers the whole vehicle. */
    @PUT("vehicles/{id}")
    Call<Vehicle> updateVehicle(@Path("id") String vehicleId, @Body Vehicle vehicle);

    @DELETE("vehicles/{id}")
    Call<MessageResponse> deleteVehicle(@Path("id") String vehicleId);

    /** The vehicle's VIN decoded. */
    @GET("vehicles/{id}/vin")
    Call<VinDetails> getVehicleVinDetails(@Path("id") String vehicleId);

    @GET("vehicles/{id}/trips")
    Call<ListResponse<Trip>> getVehicleTrips(@Path("id") String vehicleId, @QueryMap Query query);

    @GET("vehicles/{id}/trips/{tripId}")
    Call<Trip> getVehicleTrip(@Path("id") String vehicleId, @Path("tripId") String tripId);

    @GET("vehicles/{id}/trips/{tripId}/polyline")
    Call<Polyline> getTripPolyline(@Path("id") String vehicleId, @Path("tripId") String tripId);

    /**
     * Adds a tag to a nested resource, e.g. vehicles/{id}/trips/{tripId}/tags/business (kept if
     * present); answers the resource's tags. 403 "You don't have access to Write trip's tags." for
     * another user's trip.
     */
    @PUT("{resource}/{id}/{subResource}/{subId}/tags/{tag}")
    Call<List<String>> addTag(@Path("resource") String resource, @Path("id") String id,
                                        @Path("subResource") String subResource, @Path("subId") String subId,
                                        @Path("tag") String tag);

    /** Removes a tag from a nested resource (no change when absent); answers the tags left. */
    @DELETE("{resource}/{id}/{subResource}/{subId}/tags/{tag}")
    Call<List<String>> removeTag(@Path("resource") String resource, @Path("id") String id,
                                           @Path("subResource") String subResource, @Path("subId") String subId,
                                           @Path("tag") String tag);

    /** Sets Ignored of one of the vehicle's DiagnosticCodes; answers the code. */
    @PUT("vehicles/{id}/diagnosticcodes/{code}")
    Call<DiagnosticCode> updateDtc(@Path("id") String vehicleId, @Path("code") String code, @Body DtcStatusUpdate update);

    @GET("geofences")
    Call<ListResponse<Geofence>> getGeofences();

    /** The latest activities of the user's vehicles, newest first. */
    @GET("activities")
    Call<ListResponse<ActivityObject>> getVehicleActivityStream();

    /** The signed-in user. */
    @GET("me")
    Call<User> getUser();

    @GET("users/{id}")
    Call<User> getUser(@Path("id") String userId);

    /** Changes the fields present in user (FirstName, LastName); answers the whole user. */
    /** Deletes the account and everything it owns. */
    @DELETE("users/{id}")
    Call<MessageResponse> deleteUser(@Path("id") String userId);

    @PUT("users/{id}")
    Call<User> updateUser(@Path("id") String userId, @Body User user);

    /** Adds the address to the user's Emails (kept if present); answers it. */
    @PUT("users/{id}/emails/{address}")
    Call<Email> updateEmail(@Path("id") String userId, @Path("address") String email);

    @DELETE("users/{id}/emails/{address}")
    Call<MessageResponse> deleteEmail(@Path("id") String userId, @Path("address") String email);

    /** Adds the number to the user's PhoneNumbers; with sendVerification the server texts a PIN to it. */
    @PUT("users/{id}/phonenumbers/{phone}")
    Call<PhoneNumber> addUpdatePhone(@Path("id") String userId, @Path("phone") String phoneNumber,
                                     @retrofit2.http.Query("sendVerification") boolean sendVerification);

    @DELETE("users/{id}/phonenumbers/{phone}")
    Call<MessageResponse> deletePhone(@Path("id") String userId, @Path("phone") String phoneNumber);

    /** Checks the PIN texted to the number; 400 when it is wrong. */
    @POST("users/{id}/phonenumbers/{phone}/verify")
    Call<PhoneNumber> verifyPin(@Path("id") String userId, @Path("phone") String phoneNumber,
                                @retrofit2.http.Query("pin") String pin);
}
