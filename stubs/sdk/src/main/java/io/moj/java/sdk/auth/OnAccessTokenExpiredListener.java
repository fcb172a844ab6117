// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.auth;

/** Told when the server refuses the access token (HTTP 401). */
public interface OnAccessTokenExpiredListener {
    void onAccessTokenExpired();
}
