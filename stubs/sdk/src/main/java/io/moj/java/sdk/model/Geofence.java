// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model;

/** A geofence. */
public class Geofence implements MojioObject {
    private String Id;

    @Override
    public String getId() {
        return Id;
    }
}
