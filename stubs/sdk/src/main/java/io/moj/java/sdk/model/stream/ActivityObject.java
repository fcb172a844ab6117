// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.stream;

import java.util.Map;

import io.moj.java.sdk.model.values.Address;
import io.moj.java.sdk.model.values.Distance;

/**
 * An activity-stream object: an activity, or one of the objects it names (actor, target, result,
 * object, location, icon). Published is epoch millis. NameMap and SummaryMap hold the Name and
 * Summary by language ("en", "fr"...); a place has Lat, Lng, an Address and, for an area such as a
 * geofence, a Radius.
 */
public class ActivityObject {
    private String Id;
    private String Type;
    private String Name;
    private String Summary;
    private ActivityObject Actor;
    private ActivityObject Target;
    private ActivityObject Result;
    private ActivityObject Object;
    private ActivityObject Location;
    private ActivityObject Icon;
    private Long Published;
    private Map<String, String> NameMap;
    private Map<String, String> SummaryMap;
    private Double Lat;
    private Double Lng;
    private Distance Radius;
    private Address Address;

    public String getId() {
        return Id;
    }

    public String getType() {
        return Type;
    }

    public String getName() {
        return Name;
    }

    public String getSummary() {
        return Summary;
    }

    public ActivityObject getActor() {
        return Actor;
    }

    public ActivityObject getTarget() {
        return Target;
    }

    public ActivityObject getResult() {
        return Result;
    }

    public ActivityObject getObject() {
        return Object;
    }

    public ActivityObject getLocation() {
        return Location;
    }

    public ActivityObject getIcon() {
        return Icon;
    }

    public Long getPublished() {
        return Published;
    }

    public Map<String, String> getNameMap() {
        return NameMap;
    }

    public Map<String, String> getSummaryMap() {
        return SummaryMap;
    }

    public Double getLat() {
        return Lat;
    }

    public Double getLng() {
        return Lng;
    }

    public Distance getRadius() {
        return Radius;
    }

    public Address getAddress() {
        return Address;
    }
}
