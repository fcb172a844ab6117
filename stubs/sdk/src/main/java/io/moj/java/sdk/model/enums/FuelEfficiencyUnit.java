// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.enums;

/** Units of fuel efficiency. */
public enum FuelEfficiencyUnit {
    MPG, LITERS_PER_100_KILOMETERS
}
