// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

import io.moj.java.sdk.model.push.Observer;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Push observers: subscriptions that send a resource kind's changes to a transport. Base URL
 * Environment.getPushUrl(2) + "/", with the access token as in MojioRestApi. {type} is a Resource
 * path such as "activities"; {key} names the observer.
 */
public interface MojioPushApi {

    /** Creates or replaces the observer; answers it. */
    @PUT("{type}/observers/{key}")
    Call<Observer> updateObserver(@Path("type") String resourcePath, @Path("key") String key, @Body Observer observer);

    @DELETE("{type}/observers/{key}")
    Call<Void> deleteObserver(@Path("type") String resourcePath, @Path("key") String key);
}
