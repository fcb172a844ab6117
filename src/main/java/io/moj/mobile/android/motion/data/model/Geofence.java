package io.moj.mobile.android.motion.data.model;


import java.util.ArrayList;
import java.util.List;

/**
 * A geofence of the user: a circle (centre and radius in metres) or a polygon, the vehicles it
 * watches and when to notify. Parsed from the server's JSON and kept in the app's database under
 * its Id.
 */
public class Geofence {

    public Long _id;
    private String Id;
    private String Name;
    private String Description;
    private Region Region;
    private Notification Notification;
    private List<String> AssetIds;

    public Geofence() {
    }

    /** A deep copy, so the copy can be edited without touching the original. */
    public Geofence(Geofence other) {
        this.Id = other.Id;
        this.Name = other.Name;
        this.Description = other.Description;
        this.Region = other.Region != null ? new Region(other.Region) : null;
        this.Notification = other.Notification != null ? new Notification(other.Notification) : null;
        this.AssetIds = other.AssetIds != null ? new ArrayList<>(other.AssetIds) : null;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public Region getRegion() {
        return Region;
    }

    public void setRegion(Region region) {
        this.Region = region;
    }

    public Notification getNotification() {
        return Notification;
    }

    public void setNotification(Notification notification) {
        this.Notification = notification;
    }

    public List<String> getAssetIds() {
        return AssetIds;
    }

    public void setAssetIds(List<String> assetIds) {
        this.AssetIds = assetIds;
    }

    /**
     * The area: a circle when Radius is set, otherwise the Polygon's corners.
     */
    public static class Region {
        private double Lat;
        private double Lng;
        private Float Radius;
        private List<MojioLatLng> Polygon;

        public Region() {
        }

        public Region(Region other) {
            this.Lat = other.Lat;
            this.Lng = other.Lng;
            this.Radius = other.Radius;
            this.Polygon = other.Polygon != null ? new ArrayList<>(other.Polygon) : null;
        }

        public double getLat() {
            return Lat;
        }

        public void setLat(double lat) {
            this.Lat = lat;
        }

        public double getLng() {
            return Lng;
        }

        public void setLng(double lng) {
            this.Lng = lng;
        }

        /** In metres; null for a polygon. */
        public Float getRadius() {
            return Radius;
        }

        public void setRadius(Float radius) {
            this.Radius = radius;
        }

        public List<MojioLatLng> getPolygon() {
            return Polygon;
        }

        public void setPolygon(List<MojioLatLng> polygon) {
            this.Polygon = polygon;
        }
    }

    /**
     * When the user is told about the geofence, and with which sound (a NotificationSound key;
     * the sound is kept in the user's storage and filled in by the loaders).
     */
    public static class Notification {
        private boolean OnEnter;
        private boolean OnExit;
        private String Sound;

        public Notification() {
        }

        public Notification(Notification other) {
            this.OnEnter = other.OnEnter;
            this.OnExit = other.OnExit;
            this.Sound = other.Sound;
        }

        public boolean getOnEnter() {
            return OnEnter;
        }

        public void setOnEnter(boolean onEnter) {
            this.OnEnter = onEnter;
        }

        public boolean getOnExit() {
            return OnExit;
        }

        public void setOnExit(boolean onExit) {
            this.OnExit = onExit;
        }

        public String getSound() {
            return Sound;
        }

        public void setSound(String sound) {
            this.Sound = sound;
        }
    }
}
