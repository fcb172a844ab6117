// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.SpeedUnit;

/** A speed. */
public class Speed extends Measurement {
    private SpeedUnit Unit;

    public SpeedUnit getSpeedUnit() {
        return Unit;
    }

    public void setSpeedUnit(SpeedUnit value) {
        this.Unit = value;
    }
}
