// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.RiskSeverity;

/** A diagnostic trouble code; Timestamp is ISO 8601. */
public class DiagnosticCode {
    private String Code;
    private String Description;
    private String Instructions;
    private String Timestamp;
    private RiskSeverity Severity;
    private Boolean Ignored;

    public String getCode() {
        return Code;
    }

    public String getDescription() {
        return Description;
    }

    public String getInstructions() {
        return Instructions;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public RiskSeverity getSeverity() {
        return Severity;
    }

    public Boolean getIgnored() {
        return Ignored;
    }
}
