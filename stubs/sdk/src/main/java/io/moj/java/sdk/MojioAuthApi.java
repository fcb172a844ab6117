// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

import io.moj.java.sdk.model.request.ForgotPasswordRequest;
import io.moj.java.sdk.model.request.RegistrationRequest;
import io.moj.java.sdk.model.request.ResetPasswordRequest;
import io.moj.java.sdk.model.response.AuthResponse;
import io.moj.java.sdk.model.response.RegistrationResponse;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The accounts server, at Environment.getAccountsUrl() + "/"; no access token is sent. The token
 * endpoint takes OAuth 2.0 form posts and answers {"access_token", "refresh_token", "expires_in"
 * (seconds), "token_type": "bearer"}, or 400 with a MessageResponse for bad credentials. The
 * device id goes in the X-Device-Id header. The account endpoints take JSON and the client's
 * credentials as "Authorization: Basic base64(client_id:client_secret)".
 */
public interface MojioAuthApi {

    /** Password grant: grant_type=password&username=...&password=...&client_id=...&client_secret=... */
    @FormUrlEncoded
    @POST("oauth2/token")
    Call<AuthResponse> login(@Field("grant_type") String grantType,
                             @Field("username") String username,
                             @Field("password") String password,
                             @Field("client_id") String clientId,
                             @Field("client_secret") String clientSecret,
                             @Header("X-Device-Id") String deviceId);

    /** Refresh grant: grant_type=refresh_token&refresh_token=...&client_id=...&client_secret=... */
    @FormUrlEncoded
    @POST("oauth2/token")
    Call<AuthResponse> refresh(@Field("grant_type") String grantType,
                               @Field("refresh_token") String refreshToken,
                               @Field("client_id") String clientId,
                               @Field("client_secret") String clientSecret,
                               @Header("X-Device-Id") String deviceId);

    /** Creates an account: {"Email", "Password", "PhoneNumber"}; answers {"Errors": [{"Code": "..."}]} (empty on success). */
    @POST("account/register")
    Call<RegistrationResponse> register(@Header("Authorization") String basicAuth, @Body RegistrationRequest request);

    /** Sends a reset link or code: {"PhoneOrEmail"}; answers as register does. */
    @POST("account/forgot-password")
    Call<RegistrationResponse> forgotPassword(@Header("Authorization") String basicAuth, @Body ForgotPasswordRequest request);

    /**
     * Sets a new password with the code of the reset link: {"UserId", "Code", "Password"}; answers
     * as register does ("InvalidToken" for a code that is unknown, used or not the user's).
     */
    @POST("account/reset-password")
    Call<RegistrationResponse> resetPassword(@Header("Authorization") String basicAuth, @Body ResetPasswordRequest request);
}
