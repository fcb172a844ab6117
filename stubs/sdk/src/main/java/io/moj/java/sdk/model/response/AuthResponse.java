// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.response;

import com.google.gson.annotations.SerializedName;

/** The token endpoint's answer (OAuth 2.0 names). */
public class AuthResponse {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private Long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** Seconds until the access token expires; 0 when not given. */
    public long getExpiresIn() {
        return expiresIn == null ? 0L : expiresIn;
    }
}
