// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A position; Timestamp in epoch millis; Accuracy is the radius of uncertainty in metres, when known. */
public class Location {
    private Double Lat;
    private Double Lng;
    private Long Timestamp;
    private Double Accuracy;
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

    public Double getAccuracy() {
        return Accuracy;
    }

    public Address getAddress() {
        return Address;
    }

    public void setAddress(Address value) {
        this.Address = value;
    }
}
