// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** Engine details decoded from a VIN. */
public class Engine {
    private String Name;
    private String MaxHp;
    private String FuelQuality;

    public String getName() {
        return Name;
    }

    public String getMaxHp() {
        return MaxHp;
    }

    public String getFuelQuality() {
        return FuelQuality;
    }
}
