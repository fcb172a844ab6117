// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A phone number of a user. */
public class PhoneNumber {
    private String PhoneNumber;

    public String getPhoneNumber() {
        return PhoneNumber;
    }
}
