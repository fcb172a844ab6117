// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

import io.moj.java.sdk.model.enums.RiskSeverity;

/** A diagnostic trouble code; Timestamp is ISO 8601. The app also builds its own (from the vehicle's alerts). */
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

    public void setCode(String value) {
        this.Code = value;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String value) {
        this.Description = value;
    }

    public String getInstructions() {
        return Instructions;
    }

    public void setInstructions(String value) {
        this.Instructions = value;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String value) {
        this.Timestamp = value;
    }

    public RiskSeverity getSeverity() {
        return Severity;
    }

    public void setSeverity(RiskSeverity value) {
        this.Severity = value;
    }

    public Boolean getIgnored() {
        return Ignored;
    }

    public void setIgnored(Boolean value) {
        this.Ignored = value;
    }
}
