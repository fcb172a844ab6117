// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** An idling event. */
public class IdleEvent {
    private IdleState IdleState;
    private Location Location;

    public IdleState getIdleState() {
        return IdleState;
    }

    public Location getLocation() {
        return Location;
    }
}
