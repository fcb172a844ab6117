// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** Whether the ignition is on. */
public class IgnitionState {
    private Boolean Value;

    public Boolean getValue() {
        return Value;
    }
}
