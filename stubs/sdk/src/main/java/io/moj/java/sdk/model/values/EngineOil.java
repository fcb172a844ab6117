// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** Engine oil state; Timestamp is ISO 8601. */
public class EngineOil {
    private String Timestamp;

    public String getTimestamp() {
        return Timestamp;
    }
}
