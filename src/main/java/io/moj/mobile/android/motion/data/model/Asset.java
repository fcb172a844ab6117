package io.moj.mobile.android.motion.data.model;

import io.moj.mobile.android.motion.data.model.values.DisplayDetails;
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage;

/**
 * Something the user tracks on the map: a vehicle with its decoration. Its id is the vehicle's.
 */
public class Asset {

    private final DecoratedVehicle vehicle;

    public Asset(DecoratedVehicle vehicle) {
        this.vehicle = vehicle;
    }

    public String getId() {
        return vehicle != null ? vehicle.getVehicle().getId() : null;
    }

    public DecoratedVehicle getVehicle() {
        return vehicle;
    }

    public boolean isVehicle() {
        return vehicle != null;
    }

    /** The id of the device plugged into the vehicle, or null. */
    public String getDeviceId() {
        return vehicle != null ? vehicle.getVehicle().getMojioId() : null;
    }

    public AssetLocation getLocation() {
        return vehicle != null ? AssetLocation.from(vehicle.getVehicle().getLocation()) : null;
    }

    public Long getLastContactTimeAsLong() {
        return vehicle != null ? vehicle.getVehicle().getLastContactTime() : null;
    }

    public AssetColor getColor() {
        DecoratedVehicle.Decoration decoration = vehicle != null ? vehicle.getDecoration() : null;
        return decoration != null && decoration.getColor() != null ? decoration.getColor() : AssetColor.DEFAULT;
    }

    /** Colour key, icon key and the profile image stored for the vehicle, if any. */
    public DisplayDetails getDisplayDetails() {
        if (vehicle == null) {
            return null;
        }
        DecoratedVehicle.Decoration decoration = vehicle.getDecoration();
        DecoratedVehicle.Model model = decoration != null && decoration.getModel() != null
                ? decoration.getModel() : DecoratedVehicle.Model.DEFAULT;
        VehiclesStorage.Vehicle stored = VehiclesStorage.INSTANCE.getVehicle(getId());
        String imageUrl = stored != null && stored.getVehicleImage() != null ? stored.getVehicleImage().getUrl() : null;
        return new DisplayDetails(getColor().getKey(), model.getStorageKey(), imageUrl);
    }

}
