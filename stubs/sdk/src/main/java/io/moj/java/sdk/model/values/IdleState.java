// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** How long the vehicle idled; Duration.BaseValue in millis. */
public class IdleState {
    private Measurement Duration;

    public Measurement getDuration() {
        return Duration;
    }
}
