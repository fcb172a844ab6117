// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.stream;

/** An activity-stream object: an activity, or one of the objects it names (actor, target, result, object, location, icon). Published is epoch millis. */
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
}
