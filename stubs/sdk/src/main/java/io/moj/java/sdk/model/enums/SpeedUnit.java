// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.enums;

/** Units of speed. */
public enum SpeedUnit {
    MILES_PER_HOUR, KILOMETERS_PER_HOUR
}
