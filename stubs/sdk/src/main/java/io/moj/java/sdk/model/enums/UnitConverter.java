// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.enums;

/** Converts a value from one unit to another. */
public interface UnitConverter {
    float convert(float value);

    /** A whole number of the source unit, converted (callers pass distances kept as Int). */
    default float convert(int value) {
        return convert((float) value);
    }
}
