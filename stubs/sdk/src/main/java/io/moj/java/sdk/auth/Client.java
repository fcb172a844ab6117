// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.auth;

/** The app's OAuth 2.0 client credentials. */
public class Client {
    private final String key;
    private final String secret;

    public Client(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }
}
