// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** Body of a diagnostic code update. */
public class DtcStatusUpdate {
    private Boolean Ignored;

    public Boolean getIgnored() {
        return Ignored;
    }

    public void setIgnored(Boolean value) {
        this.Ignored = value;
    }
}
