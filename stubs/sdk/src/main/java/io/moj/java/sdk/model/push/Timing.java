// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.push;

/** When an observer reports: EDGE reports only when its condition starts to hold. */
public enum Timing {
    EDGE
}
