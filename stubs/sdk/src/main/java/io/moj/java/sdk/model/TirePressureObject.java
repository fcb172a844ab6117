// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model;

/** Tire pressure state; Timestamp is ISO 8601. */
public class TirePressureObject {
    private String Timestamp;

    public String getTimestamp() {
        return Timestamp;
    }
}
