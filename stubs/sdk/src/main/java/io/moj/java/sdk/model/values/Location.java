// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A position; Timestamp in epoch millis. */
public class Location {
    private Double Lat;
    private Double Lng;
    private Long Timestamp;
    private Address Address;

    public Double getLat() {
        return Lat;
    }

    public Double getLng() {
        return Lng;
    }

    public Long getTimestamp() {
        return Timestamp;
    }

    public Address getAddress() {
        return Address;
    }

    public void setAddress(Address value) {
        this.Address = value;
    }
}
