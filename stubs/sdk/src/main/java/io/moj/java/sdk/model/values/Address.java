// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A postal address. */
public class Address {
    private String FormattedAddress;

    public String getFormattedAddress() {
        return FormattedAddress;
    }

    public void setFormattedAddress(String value) {
        this.FormattedAddress = value;
    }
}
