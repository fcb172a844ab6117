// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.auth;

/** Gives an id of this installation, sent with token requests. */
public interface DeviceIdProvider {
    String getId();
}
