package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.values.DeviceConfiguration;

/**
 * A device's configuration as last read from the server, kept in the app's database under the
 * device (Mojio) id.
 */
public class DeviceConfigurationLocal {

    public Long _id;
    private String Id;
    private DeviceConfiguration.DisturbanceThreshold DisturbanceThreshold;

    public DeviceConfigurationLocal() {
    }

    public DeviceConfigurationLocal(String mojioId, DeviceConfiguration configuration) {
        this.Id = mojioId;
        this.DisturbanceThreshold = configuration != null ? configuration.getDisturbanceThreshold() : null;
    }

    public String getId() {
        return Id;
    }

    public DeviceConfiguration.DisturbanceThreshold getDisturbanceThreshold() {
        return DisturbanceThreshold;
    }
}
