// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.FuelEfficiencyUnit;

/** A fuel efficiency. */
public class FuelEfficiency extends Measurement {
    private FuelEfficiencyUnit Unit;

    public FuelEfficiencyUnit getFuelEfficiencyUnit() {
        return Unit;
    }
}
