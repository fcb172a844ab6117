// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** An encoded polyline (the common "encoded polyline" text format of lat/lng deltas). */
public class Polyline {
    private String Value;

    public String getValue() {
        return Value;
    }
}
