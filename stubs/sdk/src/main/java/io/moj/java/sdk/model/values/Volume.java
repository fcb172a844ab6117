// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A volume; BaseValue in litres. */
public class Volume extends Measurement {
}
