// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/**
 * Engine oil state; Timestamp is ISO 8601. LevelStatus is the oil level as the device reads it:
 * "VeryLow", "Low", "Normal" or "High"; PressureLow is true while the oil pressure is too low.
 */
public class EngineOil {
    private String Timestamp;
    private String LevelStatus;
    private Boolean PressureLow;

    public String getTimestamp() {
        return Timestamp;
    }

    public String getLevelStatus() {
        return LevelStatus;
    }

    public Boolean getPressureLow() {
        return PressureLow;
    }
}
