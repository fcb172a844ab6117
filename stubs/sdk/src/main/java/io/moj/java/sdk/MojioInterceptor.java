// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** Sets the User-Agent header, and Accept: application/json unless the request names another. */
public class MojioInterceptor implements Interceptor {
    private final String userAgent;

    public MojioInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        if (userAgent != null) request.header("User-Agent", userAgent);
        if (chain.request().header("Accept") == null) request.header("Accept", "application/json");
        return chain.proceed(request.build());
    }
}
