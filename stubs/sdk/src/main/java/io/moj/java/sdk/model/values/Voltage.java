// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.VoltageUnit;

/** A voltage. */
public class Voltage extends Measurement {
    private VoltageUnit Unit;

    public VoltageUnit getVoltageUnit() {
        return Unit;
    }

    public void setVoltageUnit(VoltageUnit value) {
        this.Unit = value;
    }
}
