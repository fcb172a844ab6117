// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** A compass heading; BaseValue in degrees. */
public class Heading extends Measurement {
}
