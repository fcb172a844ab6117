// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model;

import io.moj.java.sdk.model.values.WifiRadio;

/** A device plugged into a vehicle. LastContactTime is epoch millis. */
public class Mojio implements MojioObject {
    /** Row id of the app's local database; not part of the API. */
    private Long _id;
    private String Id;
    private String VehicleId;
    private boolean Deleted;
    private String Imei;
    private String Msisdn;
    private String Vendor;
    private String HardwareVersion;
    private String MainFirmwareVersion;
    private String FirmwareVersion;
    private Long LastContactTime;
    private WifiRadio WifiRadio;

    @Override
    public String getId() {
        return Id;
    }

    public String getVehicleId() {
        return VehicleId;
    }

    public boolean getDeleted() {
        return Deleted;
    }

    public Mojio() {
    }

    /** A device known only by its IMEI, as a claim sends it. */
    public Mojio(String imei) {
        this.Imei = imei;
    }

    public String getImei() {
        return Imei;
    }

    public String getMsisdn() {
        return Msisdn;
    }

    public String getVendor() {
        return Vendor;
    }

    public String getHardwareVersion() {
        return HardwareVersion;
    }

    public String getMainFirmwareVersion() {
        return MainFirmwareVersion;
    }

    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    public Long getLastContactTime() {
        return LastContactTime;
    }

    public WifiRadio getWifiRadio() {
        return WifiRadio;
    }
}
