package io.moj.mobile.android.motion.data.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import io.moj.mobile.android.motion.ui.shared.addressPicker.HistorySearchable;

import java.io.Serializable;

/**
 * A place the user picked from a search, in a form that can be kept in the search history (plain
 * fields, serializable). Two wrappers of the same place are equal, so the history keeps a place once.
 */
public class PlaceWrapper implements Serializable, HistorySearchable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String fullAddress;
    private final Double lat;
    private final Double lng;

    public PlaceWrapper(Place place) {
        this.id = place.getId();
        this.name = place.getName();
        this.fullAddress = place.getAddress();
        LatLng latLng = place.getLatLng();
        this.lat = latLng != null ? latLng.latitude : null;
        this.lng = latLng != null ? latLng.longitude : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The address as the places service formats it. */
    public String getFullAddress() {
        return fullAddress;
    }

    /** Null when the place has no position. */
    public LatLng getLocation() {
        return lat != null && lng != null ? new LatLng(lat, lng) : null;
    }

    @Override
    public SearchHistoryType getType() {
        return SearchHistoryType.Place;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaceWrapper)) {
            return false;
        }
        PlaceWrapper other = (PlaceWrapper) o;
        return id != null ? id.equals(other.id) : other.id == null && equalsOrNull(fullAddress, other.fullAddress);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : (fullAddress != null ? fullAddress.hashCode() : 0);
    }

    private static boolean equalsOrNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
