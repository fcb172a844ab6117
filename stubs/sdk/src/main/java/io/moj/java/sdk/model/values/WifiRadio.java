// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.values;

/** The device's Wi-Fi hotspot. */
public class WifiRadio {
    private String Ssid;
    private String Password;
    private Status Status;

    public String getSsid() {
        return Ssid;
    }

    public void setSsid(String value) {
        this.Ssid = value;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String value) {
        this.Password = value;
    }

    public Status getStatus() {
        return Status;
    }

    public void setStatus(Status value) {
        this.Status = value;
    }

    /** State of the hotspot. */
    public enum Status {
        CONNECTED, ROAMING, DISCONNECTED
    }
}
