// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.auth;

/** Holds the user's access token for the client, which signs each request with it. */
public interface Authenticator {
    /** The current token, or null when signed out. May block. */
    AccessToken getAccessToken();

    void setAccessToken(AccessToken accessToken);

    /** Forgets the token after the server has refused it. */
    void invalidateAccessToken(AccessToken accessToken);
}
