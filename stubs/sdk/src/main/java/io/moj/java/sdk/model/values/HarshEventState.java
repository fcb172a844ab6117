// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.HarshEventType;

/** What a harsh event was; Timestamp is ISO 8601. */
public class HarshEventState {
    private HarshEventType EventType;
    private String Timestamp;

    public HarshEventType getEventType() {
        return EventType;
    }

    public String getTimestamp() {
        return Timestamp;
    }
}
