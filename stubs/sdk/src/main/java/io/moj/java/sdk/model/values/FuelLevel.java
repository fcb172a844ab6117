// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.RiskSeverity;

/** Fuel level in percent. */
public class FuelLevel extends Measurement {
    private RiskSeverity RiskSeverity;

    public RiskSeverity getRiskSeverity() {
        return RiskSeverity;
    }
}
