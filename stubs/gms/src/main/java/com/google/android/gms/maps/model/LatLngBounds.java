// Stands in for com.google.android.gms.maps.model.LatLngBounds (play-services-maps), whose library
// needs the device's Google Play services app, which this host lacks. Computes as the real class
// does: Builder.include extends towards the nearer side (so bounds may cross the antimeridian),
// contains/including/getCenter follow the same longitude rules.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A latitude/longitude rectangle, from its south-west to its north-east corner. */
public final class LatLngBounds implements Parcelable {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest == null) throw new NullPointerException("southwest must not be null.");
        if (northeast == null) throw new NullPointerException("northeast must not be null.");
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        double lat = point.latitude;
        return southwest.latitude <= lat && lat <= northeast.latitude && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lng) {
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west <= east) {
            return west <= lng && lng <= east;
        }
        return west <= lng || lng <= east;
    }

    /** These bounds grown just enough to hold point. */
    public LatLngBounds including(LatLng point) {
        double south = Math.min(southwest.latitude, point.latitude);
        double north = Math.max(northeast.latitude, point.latitude);
        double west = southwest.longitude;
        double east = northeast.longitude;
        double lng = point.longitude;
        if (!containsLongitude(lng)) {
            if (westwardDistance(west, lng) < eastwardDistance(east, lng)) {
                west = lng;
            } else {
                east = lng;
            }
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double east = northeast.longitude;
        double west = southwest.longitude;
        double lng = west <= east ? (east + west) / 2.0 : (east + 360.0 + west) / 2.0;
        return new LatLng(lat, lng);
    }

    static double westwardDistance(double west, double lng) {
        return ((west - lng) % 360.0 + 360.0) % 360.0;
    }

    static double eastwardDistance(double east, double lng) {
        return ((lng - east) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the corners as four bare doubles that only this stub's CREATOR reads back, unlike
        // the real class, whose parcel uses the SafeParcelable layout.
        southwest.writeToParcel(dest, flags);
        northeast.writeToParcel(dest, flags);
    }

    public static final Creator<LatLngBounds> CREATOR = new Creator<LatLngBounds>() {
        @Override
        public LatLngBounds createFromParcel(Parcel in) {
            LatLng sw = LatLng.CREATOR.createFromParcel(in);
            LatLng ne = LatLng.CREATOR.createFromParcel(in);
            return new LatLngBounds(sw, ne);
        }

        @Override
        public LatLngBounds[] newArray(int size) {
            return new LatLngBounds[size];
        }
    };

    /** Collects points; build() gives the smallest bounds holding them all. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder() {
        }

        public Builder include(LatLng point) {
            if (point == null) throw new NullPointerException("point must not be null");
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(lng)) {
                if (westwardDistance(west, lng) < eastwardDistance(east, lng)) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        private boolean containsLongitude(double lng) {
            if (west <= east) {
                return west <= lng && lng <= east;
            }
            return west <= lng || lng <= east;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
