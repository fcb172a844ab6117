// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import io.moj.java.sdk.auth.AccessToken;
import io.moj.java.sdk.auth.Authenticator;
import io.moj.java.sdk.auth.Client;
import io.moj.java.sdk.auth.DeviceIdProvider;
import io.moj.java.sdk.auth.OnAccessTokenExpiredListener;
import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.logging.LoggingInterceptor;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.interfaces.Base64Decoder;
import io.moj.java.sdk.model.response.AuthResponse;
import io.moj.java.sdk.websocket.MojioWebSocketClient;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Entry point to the backend. It builds one OkHttp client (user agent, the app's interceptor,
 * optional logging, timeouts, the request executor) for the accounts server, and a copy of it that
 * signs each request with the Authenticator's access token for everything else. A 401 answer to a
 * signed request invalidates the token and tells the OnAccessTokenExpiredListener.
 */
public class MojioClient {
    private static final String TAG = "MojioClient";
    private static final int API_VERSION = 2;
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    private final Environment environment;
    private final Client client;
    private final Gson gson;
    private final Base64Decoder base64Decoder;
    private final Authenticator authenticator;
    private final Interceptor clientInterceptor;
    private final Executor callbackExecutor;
    private final List<String> acceptedTenants;
    private final DeviceIdProvider deviceIdProvider;
    private final OkHttpClient httpClient;
    private final OkHttpClient authenticatedHttpClient;
    private final MojioAuthApi authApi;

    private MojioRestApi restApi;
    private MojioStorageApi storageApi;
    private MojioPushApi pushApi;
    private MojioWebSocketClient webSocketClient;
    private volatile OnAccessTokenExpiredListener onAccessTokenExpiredListener;

    /**
     * Calls initAuthenticatedApis before it returns: with a Retrofit builder over the signing client
     * when there is an authenticator, with null otherwise.
     *
     * @param timeout connect, read and write timeout in milliseconds; null keeps OkHttp's defaults
     */
    protected MojioClient(Environment environment, Client client, Gson gson, Base64Decoder base64Decoder,
                          Authenticator authenticator, Interceptor interceptor, ExecutorService requestExecutor,
                          Executor callbackExecutor, boolean logging, Integer timeout, List<String> acceptedTenants,
                          String userAgent, DeviceIdProvider deviceIdProvider) {
        if (environment == null) throw new IllegalArgumentException("environment == null");
        this.environment = environment;
        this.client = client != null ? client : new Client(null, null);
        this.gson = gson != null ? gson : new Gson();
        this.base64Decoder = base64Decoder;
        this.authenticator = authenticator;
        this.clientInterceptor = interceptor;
        this.acceptedTenants = acceptedTenants;
        this.deviceIdProvider = deviceIdProvider;
        // The main thread on Android, as Retrofit's Android platform gives it; none (the calling
        // thread) elsewhere
        this.callbackExecutor = callbackExecutor != null ? callbackExecutor : mainThreadExecutor();

        OkHttpClient.Builder http = new OkHttpClient.Builder()
                .dispatcher(requestExecutor != null ? new Dispatcher(requestExecutor) : new Dispatcher());
        if (timeout != null && timeout > 0) {
            http.connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS);
        }
        if (userAgent != null) http.addInterceptor(new MojioInterceptor(userAgent));
        if (interceptor != null) http.addInterceptor(interceptor);
        if (logging) http.addInterceptor(new LoggingInterceptor(TAG));
        this.httpClient = http.build();

        OkHttpClient.Builder signing = httpClient.newBuilder();
        signing.interceptors().add(0, new AccessTokenInterceptor());
        this.authenticatedHttpClient = signing.build();

        this.authApi = newRetrofitBuilder(httpClient)
                .baseUrl(withSlash(environment.getAccountsUrl()))
                .build()
                .create(MojioAuthApi.class);

        initAuthenticatedApis(authenticator != null ? newRetrofitBuilder(authenticatedHttpClient) : null);
    }

    /**
     * Creates the APIs that need the access token from a builder that already has the signing
     * client and the converters (scalars, then Gson). Subclasses add their own after calling this.
     */
    protected void initAuthenticatedApis(Retrofit.Builder retrofitBuilder) {
        if (retrofitBuilder == null) return;
        String apiUrl = withSlash(environment.getApiUrl(API_VERSION));
        restApi = retrofitBuilder.baseUrl(apiUrl).build().create(MojioRestApi.class);
        storageApi = retrofitBuilder.baseUrl(apiUrl).build().create(MojioStorageApi.class);
        pushApi = retrofitBuilder.baseUrl(withSlash(environment.getPushUrl(API_VERSION))).build().create(MojioPushApi.class);
        webSocketClient = new MojioWebSocketClient(authenticatedHttpClient, environment.getWsUrl(API_VERSION));
    }

    private Retrofit.Builder newRetrofitBuilder(OkHttpClient okHttpClient) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));
        if (callbackExecutor != null) builder.callbackExecutor(callbackExecutor);
        return builder;
    }

    private static String withSlash(String url) {
        if (url == null) return null;
        return url.endsWith("/") ? url : url + "/";
    }

    public Environment getEnvironment() {
        return environment;
    }

    protected Authenticator getAuthenticator() {
        return authenticator;
    }

    /** The interceptor the app gave the builder, or null. */
    protected Interceptor getClientInterceptor() {
        return clientInterceptor;
    }

    /** The REST API; null without an authenticator. */
    public MojioRestApi rest() {
        return restApi;
    }

    /** Resource storage; null without an authenticator. */
    public MojioStorageApi storage() {
        return storageApi;
    }

    /** Push observers; null without an authenticator. */
    public MojioPushApi push() {
        return pushApi;
    }

    /** Web socket streams; null without an authenticator. */
    public MojioWebSocketClient webSocket() {
        return webSocketClient;
    }

    /** The accounts server (tokens, registration, password reset). */
    public MojioAuthApi auth() {
        return authApi;
    }

    public void setOnAccessTokenExpiredListener(OnAccessTokenExpiredListener listener) {
        this.onAccessTokenExpiredListener = listener;
    }

    /**
     * Signs in: a password grant on the accounts server, the token handed to the Authenticator, then
     * the signed-in user (GET me). A refused grant answers with the token endpoint's error response;
     * a token for a tenant outside the accepted ones answers 403.
     */
    public Call<User> login(String username, String password) {
        if (authenticator == null) throw new IllegalStateException("login needs an Authenticator");
        return new LoginCall(username, password);
    }

    /** Cancels every queued and running request. */
    public void cancelAll() {
        httpClient.dispatcher().cancelAll();
    }

    /** Requests queued or running. */
    public int getPendingCallCount() {
        Dispatcher dispatcher = httpClient.dispatcher();
        return dispatcher.queuedCallsCount() + dispatcher.runningCallsCount();
    }

    private String deviceId() {
        return deviceIdProvider != null ? deviceIdProvider.getId() : null;
    }

    private void onAccessTokenRejected(AccessToken token) {
        Log.i(TAG, "Access token refused by the server");
        authenticator.invalidateAccessToken(token);
        final OnAccessTokenExpiredListener listener = onAccessTokenExpiredListener;
        if (listener == null) return;
        if (callbackExecutor != null) {
            callbackExecutor.execute(listener::onAccessTokenExpired);
        } else {
            listener.onAccessTokenExpired();
        }
    }

    /**
     * The tenant claim of a JWT access token, or null when the token is not a JWT, has no "tenant"
     * claim or no decoder was given.
     */
    private String tenantOf(String accessToken) {
        if (base64Decoder == null || accessToken == null) return null;
        String[] parts = accessToken.split("\\.");
        if (parts.length != 3) return null;
        String payload = parts[1].replace('-', '+').replace('_', '/');
        while (payload.length() % 4 != 0) payload += "=";
        try {
            byte[] bytes = base64Decoder.decode(payload);
            if (bytes == null) return null;
            JsonElement claims = gson.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonElement.class);
            if (claims == null || !claims.isJsonObject()) return null;
            JsonObject object = claims.getAsJsonObject();
            JsonElement tenant = object.get("tenant");
            return tenant != null && tenant.isJsonPrimitive() ? tenant.getAsString() : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unreadable access token payload", e);
            return null;
        }
    }

    /** Adds "Authorization: Bearer ..." and reports a 401 answer to a signed request. */
    private final class AccessTokenInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            AccessToken token = null;
            if (authenticator != null && request.header("Authorization") == null) {
                token = authenticator.getAccessToken();
                if (token != null && token.getAccessToken() != null) {
                    request = request.newBuilder().header("Authorization", "Bearer " + token.getAccessToken()).build();
                } else {
                    token = null;
                }
            }
            okhttp3.Response response = chain.proceed(request);
            if (response.code() == 401 && token != null) {
                onAccessTokenRejected(token);
            }
            return response;
        }
    }

    /** The two requests of login() as one Call. */
    private final class LoginCall implements Call<User> {
        private final String username;
        private final String password;
        private volatile boolean executed;
        private volatile boolean canceled;
        private volatile Call<?> current;

        LoginCall(String username, String password) {
            this.username = username;
            this.password = password;
        }

        private Call<AuthResponse> tokenCall() {
            return authApi.login("password", username, password, client.getKey(), client.getSecret(), deviceId());
        }

        private <T> Response<T> run(Call<T> call) throws IOException {
            current = call;
            if (canceled) call.cancel();
            return call.execute();
        }

        private Response<User> perform() throws IOException {
            long requestTime = System.currentTimeMillis();
            Response<AuthResponse> tokenResponse = run(tokenCall());
            if (!tokenResponse.isSuccessful()) {
                return Response.error(tokenResponse.errorBody(), tokenResponse.raw());
            }
            AuthResponse auth = tokenResponse.body();
            if (auth == null || auth.getAccessToken() == null) {
                return error(502, "The token endpoint gave no access token.");
            }
            String tenant = tenantOf(auth.getAccessToken());
            if (tenant != null && acceptedTenants != null && !acceptedTenants.isEmpty()
                    && !acceptedTenants.contains(tenant)) {
                return error(403, "This account is not accepted by this app.");
            }
            long expiresAt = auth.getExpiresIn() > 0 ? requestTime + TimeUnit.SECONDS.toMillis(auth.getExpiresIn()) : 0L;
            authenticator.setAccessToken(new AccessToken(auth.getAccessToken(), auth.getRefreshToken(), expiresAt));
            if (canceled) throw new IOException("Canceled");
            return run(restApi.getUser());
        }

        private Response<User> error(int code, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("Message", message);
            return Response.error(code, ResponseBody.create(JSON, body.toString()));
        }

        private void markExecuted() {
            synchronized (this) {
                if (executed) throw new IllegalStateException("Already executed.");
                executed = true;
            }
        }

        @Override
        public Response<User> execute() throws IOException {
            markExecuted();
            return perform();
        }

        @Override
        public void enqueue(final Callback<User> callback) {
            if (callback == null) throw new NullPointerException("callback == null");
            markExecuted();
            httpClient.dispatcher().executorService().execute(() -> {
                Response<User> response;
                try {
                    response = perform();
                } catch (Throwable t) {
                    deliver(() -> callback.onFailure(LoginCall.this, t));
                    return;
                }
                final Response<User> result = response;
                deliver(() -> callback.onResponse(LoginCall.this, result));
            });
        }

        private void deliver(Runnable runnable) {
            if (callbackExecutor != null) {
                callbackExecutor.execute(runnable);
            } else {
                runnable.run();
            }
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
            Call<?> call = current;
            if (call != null) call.cancel();
        }

        @Override
        public boolean isCanceled() {
            Call<?> call = current;
            return canceled || (call != null && call.isCanceled());
        }

        @Override
        public Call<User> clone() {
            return new LoginCall(username, password);
        }

        @Override
        public Request request() {
            return tokenCall().request();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }

    /** Builds a MojioClient; subclasses read the collected settings from the protected fields. */
    /**
     * Posts to Android's main looper. Retrofit picks its Android platform (and this executor) by
     * the Dalvik VM name, which a JVM host of the Android classes (Robolectric) does not have, so
     * the looper is asked for directly; without Android, Retrofit's default (none).
     */
    private static Executor mainThreadExecutor() {
        try {
            android.os.Looper mainLooper = android.os.Looper.getMainLooper();
            if (mainLooper != null) {
                android.os.Handler handler = new android.os.Handler(mainLooper);
                return handler::post;
            }
        } catch (RuntimeException | LinkageError e) {
            // not on Android
        }
        return new Retrofit.Builder().baseUrl("http://localhost/").build().callbackExecutor();
    }

    public static class Builder {
        protected Client client;
        protected Environment environment;
        protected Gson gson;
        protected Base64Decoder base64Decoder;
        protected Authenticator authenticator;
        protected Interceptor interceptor;
        protected ExecutorService requestExecutor;
        protected Executor callbackExecutor;
        protected boolean logging;
        protected Integer timeout;
        protected List<String> acceptedTenants;
        protected String userAgent;
        protected DeviceIdProvider deviceIdProvider;

        public Builder(String clientKey, String clientSecret) {
            this.client = new Client(clientKey, clientSecret);
        }

        public Builder environment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public Builder gson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder base64Decoder(Base64Decoder base64Decoder) {
            this.base64Decoder = base64Decoder;
            return this;
        }

        public Builder authenticator(Authenticator authenticator) {
            this.authenticator = authenticator;
            return this;
        }

        /** An interceptor added to every request, the accounts server's included. */
        public Builder interceptor(Interceptor interceptor) {
            this.interceptor = interceptor;
            return this;
        }

        /** Runs the HTTP requests. */
        public Builder requestExecutor(ExecutorService requestExecutor) {
            this.requestExecutor = requestExecutor;
            return this;
        }

        /** Runs the callbacks. */
        public Builder callbackExecutor(Executor callbackExecutor) {
            this.callbackExecutor = callbackExecutor;
            return this;
        }

        public Builder logging(boolean logging) {
            this.logging = logging;
            return this;
        }

        /** Connect, read and write timeout in milliseconds. */
        public Builder timeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        /** Tenants (the access token's "tenant" claim) that may sign in; empty or null accepts all. */
        public Builder acceptedTenants(List<String> acceptedTenants) {
            this.acceptedTenants = acceptedTenants;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder deviceIdProvider(DeviceIdProvider deviceIdProvider) {
            this.deviceIdProvider = deviceIdProvider;
            return this;
        }

        public MojioClient build() {
            if (environment == null) throw new IllegalStateException("environment(...) was not called");
            return new MojioClient(environment, client, gson, base64Decoder, authenticator, interceptor,
                    requestExecutor, callbackExecutor, logging, timeout, acceptedTenants, userAgent, deviceIdProvider);
        }
    }
}
