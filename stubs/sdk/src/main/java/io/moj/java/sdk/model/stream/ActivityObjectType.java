// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.stream;

/** Kinds of activity. */
public enum ActivityObjectType {
    REMOVE
}
