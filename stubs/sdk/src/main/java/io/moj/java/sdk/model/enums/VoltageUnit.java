// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.enums;

/** Units of voltage. */
public enum VoltageUnit {
    MILLIVOLTS, VOLTS;

    /** The unit whose name matches key, ignoring case ("MilliVolts", "millivolts"); null when none does. */
    public static VoltageUnit fromKey(String key) {
        if (key == null) return null;
        for (VoltageUnit unit : values()) {
            if (unit.name().equalsIgnoreCase(key.trim())) return unit;
        }
        return null;
    }
}
