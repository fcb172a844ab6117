// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk;

/** Kinds of resource, by their path segment in the API. */
public enum Resource {
    USER("users"),
    ACTIVITIES("activities"),
    VEHICLE("vehicles"),
    TRIP("trips");

    private final String path;

    Resource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
