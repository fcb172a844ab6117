// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A phone number of a user. */
public class PhoneNumber {
    private String PhoneNumber;
    /** Set by the server once the number was confirmed with an SMS PIN. */
    private Boolean Verified;

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public Boolean getVerified() {
        return Verified;
    }
}
