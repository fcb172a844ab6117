// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Opens web sockets that stream changes: {wsUrl}/mojios sends each changed device and
 * {wsUrl}/vehicles each changed vehicle, one JSON object per text message. The handshake carries
 * the access token ("Authorization: Bearer ..."). A listener has at most one socket.
 */
public class MojioWebSocketClient {
    private static final int NORMAL_CLOSURE = 1000;

    private final OkHttpClient httpClient;
    private final String wsUrl;
    private final Map<MojioWebSocketListener, Connection> connections = new ConcurrentHashMap<>();

    /** httpClient is the client's authenticated one, whose interceptor adds the access token. */
    public MojioWebSocketClient(OkHttpClient httpClient, String wsUrl) {
        this.httpClient = httpClient;
        this.wsUrl = wsUrl;
    }

    /** Streams the user's devices to the listener. */
    public void getMojios(MojioWebSocketListener listener) throws IOException {
        open("mojios", listener);
    }

    /** Streams the user's vehicles to the listener. */
    public void getVehicles(MojioWebSocketListener listener) throws IOException {
        open("vehicles", listener);
    }

    /** Closes the listener's socket; the listener hears no more. */
    public void removeListener(MojioWebSocketListener listener) {
        if (listener == null) return;
        Connection connection = connections.remove(listener);
        if (connection != null) {
            connection.removed = true;
            if (connection.socket != null) connection.socket.close(NORMAL_CLOSURE, null);
        }
    }

    private void open(String path, final MojioWebSocketListener listener) throws IOException {
        if (listener == null) throw new IllegalArgumentException("listener == null");
        HttpUrl url = toHttpUrl(wsUrl);
        if (url == null) throw new IOException("Bad web socket URL: " + wsUrl);
        url = url.newBuilder().addPathSegments(path).build();

        Request request = new Request.Builder().url(url).build();

        removeListener(listener);
        final Connection connection = new Connection();
        connections.put(listener, connection);
        connection.socket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (!connection.removed) listener.onConnected(response.headers().toMultimap());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (!connection.removed) listener.onResponse(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(NORMAL_CLOSURE, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (connections.remove(listener, connection)) listener.onDisconnected();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (connections.remove(listener, connection)) {
                    listener.onError(t instanceof Exception ? (Exception) t : new IOException(t));
                }
            }
        });
    }

    /** One listener's socket; removed is set once the app lets the listener go. */
    private static final class Connection {
        volatile WebSocket socket;
        volatile boolean removed;
    }

    /** A ws/wss URL as http/https, ending in a slash. */
    private static HttpUrl toHttpUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        if (u.regionMatches(true, 0, "ws:", 0, 3)) {
            u = "http:" + u.substring(3);
        } else if (u.regionMatches(true, 0, "wss:", 0, 4)) {
            u = "https:" + u.substring(4);
        }
        if (!u.endsWith("/")) u = u + "/";
        // the trailing slash leaves an empty last segment, which addPathSegments replaces
        return HttpUrl.parse(u);
    }
}
