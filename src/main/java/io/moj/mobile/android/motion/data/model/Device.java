package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.WifiRadio;

/**
 * A device the user owns (a Mojio), with the vehicle it is plugged into, if any.
 */
public class Device {

    private final Mojio mojio;
    private final Vehicle vehicle;

    public Device(Mojio mojio, Vehicle vehicle) {
        this.mojio = mojio;
        this.vehicle = vehicle;
    }

    public String getId() {
        return mojio != null ? mojio.getId() : null;
    }

    public String getImei() {
        return mojio != null ? mojio.getImei() : null;
    }

    /** The name shown for the device: its IMEI. */
    public String getName() {
        return getImei();
    }

    public Mojio getMojio() {
        return mojio;
    }

    /** Every device of this app is a Mojio. */
    public boolean isMojio() {
        return mojio != null;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /** The id of the vehicle the device is plugged into, or null. */
    public String getAssetId() {
        if (vehicle != null) {
            return vehicle.getId();
        }
        return mojio != null ? mojio.getVehicleId() : null;
    }

    /** Where the device is: its vehicle's last position, when it has one. */
    public AssetLocation getLocation() {
        return vehicle != null ? AssetLocation.from(vehicle.getLocation()) : null;
    }

    public WifiRadio getWifiRadio() {
        return mojio != null ? mojio.getWifiRadio() : null;
    }

    public Long getLastContactTimeAsLong() {
        return mojio != null ? mojio.getLastContactTime() : null;
    }
}
