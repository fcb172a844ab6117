package io.moj.mobile.android.motion.data.model.allstate;

import java.io.Serializable;

/**
 * A repair shop a vehicle can be towed to, as the roadside service lists them around a point.
 */
public class AllstateTowDestination implements Serializable {
    private String name;
    private String address;
    private String phone;
    private AllstateLocation location;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    /** Where the shop is; null when the service does not know. */
    public AllstateLocation getLocation() {
        return location;
    }
}
