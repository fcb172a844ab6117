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

    public String getPassword() {
        return Password;
    }

    public Status getStatus() {
        return Status;
    }

    /** State of the hotspot. */
    public enum Status {
        CONNECTED, ROAMING, DISCONNECTED
    }
}
