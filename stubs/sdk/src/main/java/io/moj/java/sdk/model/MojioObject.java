// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model;

/** Anything the API identifies by an id. */
public interface MojioObject {
    String getId();
}
