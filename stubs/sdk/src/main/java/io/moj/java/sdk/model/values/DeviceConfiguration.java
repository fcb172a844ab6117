// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** Settings of a device; TimeToLive (millis) bounds how long an update may wait for the device. */
public class DeviceConfiguration {
    private DisturbanceThreshold DisturbanceThreshold;
    private Long TimeToLive;

    public DisturbanceThreshold getDisturbanceThreshold() {
        return DisturbanceThreshold;
    }

    public void setDisturbanceThreshold(DisturbanceThreshold value) {
        this.DisturbanceThreshold = value;
    }

    public Long getTimeToLive() {
        return TimeToLive;
    }

    public void setTimeToLive(Long value) {
        this.TimeToLive = value;
    }

    /** How strong a bump must be to count as a disturbance. */
    public enum DisturbanceThreshold {
        LOW, MEDIUM, HIGH
    }
}
