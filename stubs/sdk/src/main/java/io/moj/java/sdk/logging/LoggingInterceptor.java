// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.logging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/** Logs each HTTP exchange through Log: method, URL, status and time, and the bodies if asked. */
public class LoggingInterceptor implements Interceptor {
    private static final long MAX_BODY = 64 * 1024;

    private final String tag;
    private final boolean logBodies;

    /** Logs bodies too. */
    public LoggingInterceptor(String tag) {
        this(tag, true);
    }

    public LoggingInterceptor(String tag, boolean logBodies) {
        this.tag = tag;
        this.logBodies = logBodies;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        StringBuilder out = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url());
        if (logBodies && request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            out.append('\n').append(buffer.readUtf8(Math.min(buffer.size(), MAX_BODY)));
        }
        Log.d(tag, out.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.d(tag, "<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        StringBuilder in = new StringBuilder("<-- ").append(response.code()).append(' ')
                .append(request.url()).append(" (").append(tookMs).append("ms)");
        if (logBodies && response.body() != null) {
            in.append('\n').append(response.peekBody(MAX_BODY).string());
        }
        Log.d(tag, in.toString());
        return response;
    }
}
