// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model;

/**
 * Tire pressure state; Timestamp is ISO 8601. Status is the reading of the tire pressure sensors:
 * "VeryLow", "Low", "SensorError", "Issue" (any other fault) or "Normal".
 */
public class TirePressureObject {
    private String Timestamp;
    private String Status;

    public String getTimestamp() {
        return Timestamp;
    }

    public String getStatus() {
        return Status;
    }
}
