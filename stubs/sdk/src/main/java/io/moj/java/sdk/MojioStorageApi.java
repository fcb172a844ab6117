// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.values.StorageEntry;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Free-form storage kept per resource ({type} is a Resource path such as "users", {id} the
 * resource's id, {key} any text such as "Motion.Vehicles"). Same base URL and token as
 * MojioRestApi. A stored value is text (usually JSON) sent and answered as the raw body; 404 when a
 * key is not set.
 */
public interface MojioStorageApi {

    /** Every key of the resource: {"Data": [{"Key": "...", "Value": "<the stored text, as a JSON string>"}]}. */
    @GET("{type}/{id}/store")
    Call<DataResponse<StorageEntry>> getStorage(@Path("type") String resourcePath, @Path("id") String id);

    /** The stored text of one key. */
    @GET("{type}/{id}/store/{key}")
    Call<String> getStorageValue(@Path("type") String resourcePath, @Path("id") String id, @Path("key") String key);

    /** Stores the text under key; answers the stored text. */
    @Headers("Content-Type: application/json; charset=UTF-8")
    @PUT("{type}/{id}/store/{key}")
    Call<String> updateStorage(@Path("type") String resourcePath, @Path("id") String id, @Path("key") String key,
                               @Body String value);
}
