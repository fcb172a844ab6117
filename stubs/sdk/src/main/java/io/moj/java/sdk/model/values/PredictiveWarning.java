// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A predicted maintenance need; Timestamp is ISO 8601. */
public class PredictiveWarning {
    private String Timestamp;

    public String getTimestamp() {
        return Timestamp;
    }
}
