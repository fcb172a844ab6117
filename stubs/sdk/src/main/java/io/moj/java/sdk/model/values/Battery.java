// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.RiskSeverity;

/** Battery voltage; Timestamp in epoch millis. */
public class Battery extends Measurement {
    private Boolean Connected;
    private RiskSeverity RiskSeverity;
    private Long Timestamp;

    public Boolean getConnected() {
        return Connected;
    }

    public RiskSeverity getRiskSeverity() {
        return RiskSeverity;
    }

    public Long getTimestamp() {
        return Timestamp;
    }
}
