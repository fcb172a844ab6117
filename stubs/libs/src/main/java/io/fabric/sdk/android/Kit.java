// Stands in for Fabric's Kit (io.fabric.sdk:fabric), which no registry serves: the type of what
// App hands to Fabric.with.
package io.fabric.sdk.android;

/** A service that Fabric starts. */
public abstract class Kit {
}
