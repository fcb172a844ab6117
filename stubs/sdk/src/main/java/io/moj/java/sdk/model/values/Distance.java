// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.DistanceUnit;

/** A distance. */
public class Distance extends Measurement {
    private DistanceUnit Unit;
    private DistanceUnit BaseUnit;

    public DistanceUnit getDistanceUnit() {
        return Unit;
    }

    public void setDistanceUnit(DistanceUnit value) {
        this.Unit = value;
    }

    public DistanceUnit getBaseDistanceUnit() {
        return BaseUnit;
    }

    public void setBaseDistanceUnit(DistanceUnit value) {
        this.BaseUnit = value;
    }
}
