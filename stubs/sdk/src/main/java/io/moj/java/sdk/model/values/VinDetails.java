// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** Details decoded from a VIN. */
public class VinDetails {
    private String Make;
    private String Model;
    private Integer Year;
    private Engine Engine;

    public String getMake() {
        return Make;
    }

    public String getModel() {
        return Model;
    }

    public Integer getYear() {
        return Year;
    }

    public Engine getEngine() {
        return Engine;
    }
}
