/*
 * OkHttp interceptor that adds an Accept-Language header, built from the app's locale, to every
 * request and sets each request's connection timeout. Timeouts come from integer resources, with a
 * separate value for refresh-token requests to the OAuth2 token endpoint.
 */
package io.moj.mobile.android.motion.data.util;

import android.content.Context;
import android.text.TextUtils;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.module.utility.android.os.ResourceUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.Response;

public class TrackerRequestInterceptor implements Interceptor {

    private static final String TAG = TrackerRequestInterceptor.class.getSimpleName();

    /**
     * Used on every request, both to read the locale and to read the timeout resources.
     */
    private Context context;

    public TrackerRequestInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        okhttp3.Request originalRequest = chain.request();
        okhttp3.Request.Builder requestBuilder = originalRequest.newBuilder()
                .header("Accept-Language", getLocaleString(this.context))
                .method(originalRequest.method(), originalRequest.body());

        okhttp3.Request request = requestBuilder.build();

        int timeout = getTimeout(request);
        // Only the connect timeout changes, in milliseconds; read and write timeouts stay as the
        // chain already has them.
        return chain.withConnectTimeout(timeout, TimeUnit.MILLISECONDS).proceed(request);
    }


    private int getTimeout(okhttp3.Request request){
        // A request counts as a token refresh only when the URL ends with oauth2/token and its
        // form body has exactly four fields, the second of which is named refresh_token; every
        // other request gets the normal timeout.
        if(request.url().toString().endsWith("oauth2/token") &&
                request.body() != null &&
                request.body() instanceof FormBody &&
                ((FormBody)request.body()).size() == 4 &&
                ((FormBody)request.body()).encodedName(1).equals("refresh_token")) {
            return context.getResources().getInteger(R.integer.refresh_token_timeout);
        }
        return context.getResources().getInteger(R.integer.connection_timeout);
    }

    private String getLocaleString(Context context) {
        Locale locale = ResourceUtils.INSTANCE.getLocale(context);
        String language = locale.getLanguage();
        String region = locale.getCountry();

        // Example: language en with country CA gives "en-CA", and a locale with no country gives
        // just "en". Formatting with Locale.US keeps the output independent of the default locale.
        return TextUtils.isEmpty(region)
                ? language
                : String.format(Locale.US, "%s-%s", language, region);
    }
}
