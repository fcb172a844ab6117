// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.enums;

/** Kinds of harsh driving events. */
public enum HarshEventType {
    ACCELERATION, DECELERATION, TURNING
}
