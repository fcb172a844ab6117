// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.request;

/** Asks for a password reset for a phone number or an e-mail address. */
public class ForgotPasswordRequest {
    private final String PhoneOrEmail;

    public ForgotPasswordRequest(String phoneOrEmail) {
        this.PhoneOrEmail = phoneOrEmail;
    }
}
