// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model;

import java.util.Collections;
import java.util.List;

import io.moj.java.sdk.model.values.Distance;
import io.moj.java.sdk.model.values.FuelEfficiency;
import io.moj.java.sdk.model.values.HarshEvent;
import io.moj.java.sdk.model.values.IdleEvent;
import io.moj.java.sdk.model.values.Location;
import io.moj.java.sdk.model.values.Measurement;
import io.moj.java.sdk.model.values.Speed;

/** A trip of a vehicle. Timestamps and Duration are epoch millis / millis; Polyline is an encoded polyline. */
public class Trip implements MojioObject {
    /** Row id of the app's local database; not part of the API. */
    private Long _id;
    private String Id;
    private String VehicleId;
    private Long StartTimestamp;
    private Long EndTimestamp;
    private Boolean Completed;
    private Location StartLocation;
    private Location EndLocation;
    private String Polyline;
    private Long Duration;
    private Distance Distance;
    private Speed MaxSpeed;
    private Measurement MaxRPM;
    private FuelEfficiency FuelEfficiency;
    private List<HarshEvent> HarshEvents;
    private List<IdleEvent> IdleEvents;
    private Integer HarshAcclCount;
    private Integer HarshDecelCount;
    private Float DriverScore;
    private Float AverageDriverScore;
    private List<String> Tags;

    @Override
    public String getId() {
        return Id;
    }

    public Long getStartTimestamp() {
        return StartTimestamp;
    }

    public Long getEndTimestamp() {
        return EndTimestamp;
    }

    public Boolean getCompleted() {
        return Completed;
    }

    public Location getStartLocation() {
        return StartLocation;
    }

    public Location getEndLocation() {
        return EndLocation;
    }

    public String getPolyline() {
        return Polyline;
    }

    public Long getDuration() {
        return Duration;
    }

    /** The distance driven (trip details, average speed). */
    public Distance getDistance() {
        return Distance;
    }

    public Speed getMaxSpeed() {
        return MaxSpeed;
    }

    public Measurement getMaxRPM() {
        return MaxRPM;
    }

    public FuelEfficiency getFuelEfficiency() {
        return FuelEfficiency;
    }

    public List<HarshEvent> getHarshEvents() {
        return HarshEvents == null ? Collections.<HarshEvent>emptyList() : HarshEvents;
    }

    public List<IdleEvent> getIdleEvents() {
        return IdleEvents == null ? Collections.<IdleEvent>emptyList() : IdleEvents;
    }

    public Integer getHarshAcclCount() {
        return HarshAcclCount;
    }

    public Integer getHarshDecelCount() {
        return HarshDecelCount;
    }

    public Float getDriverScore() {
        return DriverScore;
    }

    public Float getAverageDriverScore() {
        return AverageDriverScore;
    }

    public List<String> getTags() {
        return Tags;
    }
}
