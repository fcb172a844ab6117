// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.auth;

/** An OAuth 2.0 access token, with its refresh token and expiry time (epoch millis, 0 if unknown). */
public class AccessToken {
    private final String accessToken;
    private final String refreshToken;
    private final long expirationTimestamp;

    public AccessToken(String accessToken, long expirationTimestamp) {
        this(accessToken, null, expirationTimestamp);
    }

    public AccessToken(String accessToken, String refreshToken, long expirationTimestamp) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expirationTimestamp = expirationTimestamp;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessToken)) return false;
        AccessToken other = (AccessToken) o;
        return expirationTimestamp == other.expirationTimestamp
                && eq(accessToken, other.accessToken)
                && eq(refreshToken, other.refreshToken);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int h = accessToken == null ? 0 : accessToken.hashCode();
        h = 31 * h + (refreshToken == null ? 0 : refreshToken.hashCode());
        return 31 * h + (int) (expirationTimestamp ^ (expirationTimestamp >>> 32));
    }

    /** Shows only the ends of the tokens, so logs do not leak them. */
    @Override
    public String toString() {
        return "AccessToken{accessToken=" + mask(accessToken) + ", refreshToken=" + mask(refreshToken)
                + ", expirationTimestamp=" + expirationTimestamp + "}";
    }

    private static String mask(String token) {
        if (token == null) return "null";
        return token.length() <= 8 ? "****" : token.substring(0, 4) + "..." + token.substring(token.length() - 4);
    }
}
