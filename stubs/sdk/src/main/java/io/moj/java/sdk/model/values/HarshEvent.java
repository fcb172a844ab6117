// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A harsh driving event. */
public class HarshEvent {
    private HarshEventState HarshEventState;
    private Location Location;

    public HarshEventState getHarshEventState() {
        return HarshEventState;
    }

    public Location getLocation() {
        return Location;
    }
}
