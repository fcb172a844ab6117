// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.request;

/** A new account: e-mail, password and optional phone number. */
public class RegistrationRequest {
    private String Email;
    private String Password;
    private String PhoneNumber;

    private RegistrationRequest() {
    }

    /** Builds a RegistrationRequest. */
    public static class Builder {
        private final RegistrationRequest request = new RegistrationRequest();

        public Builder email(String email) {
            request.Email = email;
            return this;
        }

        public Builder password(String password) {
            request.Password = password;
            return this;
        }

        public Builder phone(String phone) {
            request.PhoneNumber = phone;
            return this;
        }

        public RegistrationRequest build() {
            RegistrationRequest copy = new RegistrationRequest();
            copy.Email = request.Email;
            copy.Password = request.Password;
            copy.PhoneNumber = request.PhoneNumber;
            return copy;
        }
    }
}
