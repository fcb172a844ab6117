package io.moj.mobile.android.motion.data.model;

import android.text.TextUtils;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's assets (decorated vehicles) and devices (Mojios), tied together: a device belongs to
 * the vehicle whose mojioId is the device's id, or whose id is the device's vehicleId.
 */
public class AssetDeviceMap {

    private final List<Asset> assets = new ArrayList<>();
    private final List<Device> devices = new ArrayList<>();

    public AssetDeviceMap(List<DecoratedVehicle> vehicles, List<Mojio> mojios) {
        if (vehicles != null) {
            for (DecoratedVehicle vehicle : vehicles) {
                if (vehicle != null) {
                    assets.add(new Asset(vehicle));
                }
            }
        }
        if (mojios != null) {
            for (Mojio mojio : mojios) {
                if (mojio != null) {
                    devices.add(new Device(mojio, findVehicle(vehicles, mojio)));
                }
            }
        }
    }

    private static Vehicle findVehicle(List<DecoratedVehicle> vehicles, Mojio mojio) {
        if (vehicles == null) {
            return null;
        }
        for (DecoratedVehicle decorated : vehicles) {
            Vehicle vehicle = decorated != null ? decorated.getVehicle() : null;
            if (vehicle != null && (TextUtils.equals(vehicle.getMojioId(), mojio.getId())
                    || (mojio.getVehicleId() != null && TextUtils.equals(vehicle.getId(), mojio.getVehicleId())))) {
                return vehicle;
            }
        }
        return null;
    }

    public List<Asset> getAssets() {
        return Collections.unmodifiableList(assets);
    }

    public List<Device> getDevices() {
        return Collections.unmodifiableList(devices);
    }

    /** The asset with this id, or null (also for a null id). */
    public Asset getAsset(String assetId) {
        if (assetId == null) {
            return null;
        }
        for (Asset asset : assets) {
            if (assetId.equals(asset.getId())) {
                return asset;
            }
        }
        return null;
    }

    /** The device with this id, or null (also for a null id). */
    public Device getDevice(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        for (Device device : devices) {
            if (deviceId.equals(device.getId())) {
                return device;
            }
        }
        return null;
    }

    /** The device plugged into the asset with this id, or null. */
    public Device getDeviceWithAssetId(String assetId) {
        if (assetId == null) {
            return null;
        }
        for (Device device : devices) {
            if (assetId.equals(device.getAssetId())) {
                return device;
            }
        }
        return null;
    }
}
