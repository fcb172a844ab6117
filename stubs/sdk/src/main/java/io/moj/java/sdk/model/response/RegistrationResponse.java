// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.response;

import java.util.List;

/** The answer to a registration or password request; Errors is empty or absent on success. */
public class RegistrationResponse {
    private List<RegistrationError> Errors;
    private String Message;

    public List<RegistrationError> getErrors() {
        return Errors;
    }

    /** The server's text for the failure (such as an account lock), or null. */
    public String getMessage() {
        return Message;
    }

    /** One error, named by a code such as "DuplicateEmail". */
    public static class RegistrationError {
        private String Code;

        public String getCode() {
            return Code;
        }
    }
}
