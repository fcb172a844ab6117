// Stands in for Fabric (io.fabric.sdk:fabric), which no registry serves and whose reporting host is
// not to be had here. App calls Fabric.with(this, Crashlytics()); the kits are kept in memory.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Keeps the kits it was started with. */
public class Fabric {
    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /** Starts Fabric once with the given kits; later calls return the one already started. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
        }
        return singleton;
    }

    /** The kits Fabric was started with (for a run to read). */
    public List<Kit> getKits() {
        return kits;
    }
}
