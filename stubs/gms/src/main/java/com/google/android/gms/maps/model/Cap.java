// Stands in for com.google.android.gms.maps.model.Cap (play-services-maps), whose library needs the
// device's Google Play services app, which this host lacks. The end shape of a polyline.
package com.google.android.gms.maps.model;

/** How a polyline's ends are drawn. */
public class Cap {
    /** Same values as the real class: 0 butt, 1 square, 2 round. */
    private final int type;

    protected Cap(int type) {
        this.type = type;
    }

    /** Stand-in helper (not in Play services): 0 butt, 1 square, 2 round. */
    public int capType() {
        return type;
    }

    @Override
    public String toString() {
        return "[Cap: type=" + type + "]";
    }
}
