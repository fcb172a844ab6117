// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A stretch driven above the limit; timestamps are ISO 8601. */
public class SpeedingViolation {
    private Location EndLocation;
    private String StartTimestamp;
    private String EndTimestamp;
    private String Polyline;
    private Speed AverageSpeedDelta;

    public Location getEndLocation() {
        return EndLocation;
    }

    public String getStartTimestamp() {
        return StartTimestamp;
    }

    public String getEndTimestamp() {
        return EndTimestamp;
    }

    public String getPolyline() {
        return Polyline;
    }

    public Speed getAverageSpeedDelta() {
        return AverageSpeedDelta;
    }
}
