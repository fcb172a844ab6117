// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.websocket;

import java.util.List;
import java.util.Map;

/** Callbacks of a web socket opened by MojioWebSocketClient; each does nothing unless overridden. */
public abstract class MojioWebSocketListener {

    public MojioWebSocketListener() {
    }

    /** The socket is open; headers are those of the server's handshake answer. */
    public void onConnected(Map<String, List<String>> headers) {
    }

    /** One text message: a JSON object of the watched kind. */
    public void onResponse(String text) {
    }

    /** The socket closed. */
    public void onDisconnected() {
    }

    /** The socket failed; it is closed afterwards. */
    public void onError(Exception e) {
    }
}
