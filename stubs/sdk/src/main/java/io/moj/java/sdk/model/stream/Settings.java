// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.stream;

import io.moj.java.sdk.model.values.Speed;

/** Which activities of a vehicle notify the user, and the speed that counts as speeding. Unset (null) flags are left unchanged by an update. */
public class Settings {
    private Speed SpeedThreshold;
    private Boolean EnableTripStartActivity;
    private Boolean EnableTripCompletedActivity;
    private Boolean EnableLowFuelActivity;
    private Boolean EnableSpeedActivity;
    private Boolean EnableDisturbanceActivity;
    private Boolean EnableTowActivity;
    private Boolean EnableCheckEngineActivity;
    private Boolean EnableLowBatteryActivity;
    private Boolean EnableDtcActivity;
    private Boolean EnableRecallActivity;
    private Boolean EnableAirFilterMaintenanceActivity;

    public Speed getSpeedThreshold() {
        return SpeedThreshold;
    }

    public void setSpeedThreshold(Speed value) {
        this.SpeedThreshold = value;
    }

    public Boolean getEnableTripStartActivity() {
        return EnableTripStartActivity;
    }

    public void setEnableTripStartActivity(Boolean value) {
        this.EnableTripStartActivity = value;
    }

    public Boolean getEnableTripCompletedActivity() {
        return EnableTripCompletedActivity;
    }

    public void setEnableTripCompletedActivity(Boolean value) {
        this.EnableTripCompletedActivity = value;
    }

    public Boolean getEnableLowFuelActivity() {
        return EnableLowFuelActivity;
    }

    public void setEnableLowFuelActivity(Boolean value) {
        this.EnableLowFuelActivity = value;
    }

    public Boolean getEnableSpeedActivity() {
        return EnableSpeedActivity;
    }

    public void setEnableSpeedActivity(Boolean value) {
        this.EnableSpeedActivity = value;
    }

    public Boolean getEnableDisturbanceActivity() {
        return EnableDisturbanceActivity;
    }

    public void setEnableDisturbanceActivity(Boolean value) {
        this.EnableDisturbanceActivity = value;
    }

    public Boolean getEnableTowActivity() {
        return EnableTowActivity;
    }

    public void setEnableTowActivity(Boolean value) {
        this.EnableTowActivity = value;
    }

    public Boolean getEnableCheckEngineActivity() {
        return EnableCheckEngineActivity;
    }

    public void setEnableCheckEngineActivity(Boolean value) {
        this.EnableCheckEngineActivity = value;
    }

    public Boolean getEnableLowBatteryActivity() {
        return EnableLowBatteryActivity;
    }

    public void setEnableLowBatteryActivity(Boolean value) {
        this.EnableLowBatteryActivity = value;
    }

    public Boolean getEnableDtcActivity() {
        return EnableDtcActivity;
    }

    public void setEnableDtcActivity(Boolean value) {
        this.EnableDtcActivity = value;
    }

    public Boolean getEnableRecallActivity() {
        return EnableRecallActivity;
    }

    public void setEnableRecallActivity(Boolean value) {
        this.EnableRecallActivity = value;
    }

    public Boolean getEnableAirFilterMaintenanceActivity() {
        return EnableAirFilterMaintenanceActivity;
    }

    public void setEnableAirFilterMaintenanceActivity(Boolean value) {
        this.EnableAirFilterMaintenanceActivity = value;
    }

    public boolean isEnableTripStartActivity() {
        return Boolean.TRUE.equals(EnableTripStartActivity);
    }
}
