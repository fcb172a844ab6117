// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.enums;

/** How serious a condition is. */
public enum RiskSeverity {
    NONE, LOW, MEDIUM, HIGH
}
