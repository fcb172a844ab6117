// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.push;

/** Where push messages go: Type "Android" sends them to the phone's push registration token. */
public class Transport {
    private String Type;
    private String DeviceRegistrationId;

    private Transport(String type, String deviceRegistrationId) {
        this.Type = type;
        this.DeviceRegistrationId = deviceRegistrationId;
    }

    public static Transport forAndroid(String deviceRegistrationId) {
        return new Transport("Android", deviceRegistrationId);
    }
}
