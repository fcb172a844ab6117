// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A reading: Value is in the reading's own unit, BaseValue in the base unit of its kind (km, km/h, mV, L, ms...). */
public class Measurement {
    private Float Value;
    private Float BaseValue;

    public Float getValue() {
        return Value;
    }

    public void setValue(Float value) {
        this.Value = value;
    }

    public Float getBaseValue() {
        return BaseValue;
    }

    public void setBaseValue(Float value) {
        this.BaseValue = value;
    }
}
