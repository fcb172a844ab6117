package io.moj.mobile.android.motion.data.model;

/**
 * The route of a trip as an encoded polyline, kept in the app's database under the trip id.
 */
public class TripPolyline {

    public Long _id;
    private String Id;
    private String Polyline;

    public TripPolyline() {
    }

    public TripPolyline(String tripId, String polyline) {
        this.Id = tripId;
        this.Polyline = polyline;
    }

    public String getId() {
        return Id;
    }

    public String getTripId() {
        return Id;
    }

    public String getPolyline() {
        return Polyline;
    }
}
