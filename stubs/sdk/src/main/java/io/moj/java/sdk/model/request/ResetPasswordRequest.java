// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.request;

/**
 * Sets a new password with the code of a password reset link: the link names the user ("user")
 * and carries the code ("code").
 */
public class ResetPasswordRequest {
    private final String UserId;
    private final String Code;
    private final String Password;

    public ResetPasswordRequest(String userId, String code, String password) {
        this.UserId = userId;
        this.Code = code;
        this.Password = password;
    }
}
