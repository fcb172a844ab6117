// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** An e-mail address of a user. */
public class Email {
    private String Address;

    public Email() {
    }

    public Email(String address) {
        this.Address = address;
    }

    public String getAddress() {
        return Address;
    }
}
