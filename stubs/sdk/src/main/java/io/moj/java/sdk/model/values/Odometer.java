// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** An odometer reading. */
public class Odometer extends Distance {
}
