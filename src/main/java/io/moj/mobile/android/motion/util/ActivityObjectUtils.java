package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

import io.moj.java.sdk.model.stream.ActivityObject;
import io.moj.java.sdk.model.stream.ActivityObjectType;

/**
 * Reads the parts of an activity-stream object (a pushed or listed vehicle activity) that the
 * notifications and screens need; each part may be missing (null). An activity names its vehicle
 * as the target (or object, actor or result) of Type "Vehicle"; its result is what came of it (a
 * trip), its object what it is about (a geofence, a trouble code, a recall) and its location where
 * it happened. Texts come from the name and summary maps in the device's language, falling back to
 * English and then to the plain Name and Summary.
 */
public final class ActivityObjectUtils {

    private static final String TYPE_VEHICLE = "Vehicle";
    private static final String DEFAULT_LANGUAGE = "en";

    private ActivityObjectUtils() {
    }

    /** The kind of the activity (its Type), or null when it is none of ActivityObjectType. */
    public static ActivityObjectType getActivityType(ActivityObject activityObject) {
        String type = activityObject != null ? activityObject.getType() : null;
        if (type == null) {
            return null;
        }
        for (ActivityObjectType value : ActivityObjectType.values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }

    /** The id of the vehicle the activity is about, or null when it names none. */
    public static String getVehicleId(Context context, ActivityObject activityObject) {
        ActivityObject vehicle = getVehicle(activityObject);
        return vehicle != null ? vehicle.getId() : null;
    }

    /** The name of the activity's vehicle; the default vehicle name when it has none. */
    public static String getVehicleName(Context context, ActivityObject activityObject) {
        ActivityObject vehicle = getVehicle(activityObject);
        String name = vehicle != null ? text(context, vehicle.getNameMap(), vehicle.getName()) : null;
        return TextUtils.isEmpty(name) ? VehicleUtils.INSTANCE.getDefaultVehicleName(context) : name;
    }

    public static String getResultId(ActivityObject activityObject) {
        return activityObject.getResult() != null ? activityObject.getResult().getId() : null;
    }

    public static String getTargetId(ActivityObject activityObject) {
        return activityObject.getTarget() != null ? activityObject.getTarget().getId() : null;
    }

    public static String getObjectId(ActivityObject activityObject) {
        return activityObject.getObject() != null ? activityObject.getObject().getId() : null;
    }

    /** The name of the activity's object (a trouble code, a recall, a geofence...), or null. */
    public static String getObjectName(ActivityObject activityObject) {
        return activityObject.getObject() != null ? activityObject.getObject().getName() : null;
    }

    /** The activity's own title (its name map, else its name), or null. */
    public static String getNameMapString(Context context, ActivityObject activityObject) {
        return text(context, activityObject.getNameMap(), activityObject.getName());
    }

    /** The activity's own text (its summary map, else its summary), or null. */
    public static String getSummaryMapString(Context context, ActivityObject activityObject) {
        return text(context, activityObject.getSummaryMap(), activityObject.getSummary());
    }

    /** The text of the activity's result (its summary map, else its summary or name), or null. */
    public static String getNameFromSummaryMap(Context context, ActivityObject activityObject) {
        return elementText(context, activityObject.getResult());
    }

    /** The text of the activity's object (its summary map, else its summary or name), or null. */
    public static String getNameFromObjectSummaryMap(Context context, ActivityObject activityObject) {
        return elementText(context, activityObject.getObject());
    }

    /** Where the activity happened (with Lat and Lng), or null when it has no position. */
    public static ActivityObject getLocation(ActivityObject activityObject) {
        return place(activityObject.getLocation());
    }

    /** The position of the activity's result (e.g. a started trip), or null. */
    public static ActivityObject getResultLocation(ActivityObject activityObject) {
        return placeOf(activityObject.getResult());
    }

    /** The area of the activity's object (e.g. a geofence, with its Radius), or null. */
    public static ActivityObject getObjectLocation(ActivityObject activityObject) {
        return placeOf(activityObject.getObject());
    }

    /** The position of the activity's actor, or null. */
    public static ActivityObject getActorLocation(ActivityObject activityObject) {
        return placeOf(activityObject.getActor());
    }

    /** The address where the activity happened (its formatted address, else its name), or null. */
    public static String getLocationAddress(ActivityObject activityObject) {
        return address(activityObject.getLocation());
    }

    /** The address of the actor's position, or null. */
    public static String getActorLocationAddress(ActivityObject activityObject) {
        ActivityObject actor = activityObject.getActor();
        if (actor == null) {
            return null;
        }
        String address = address(actor.getLocation());
        return address != null ? address : address(place(actor));
    }

    /** When the activity was published (epoch millis); now, on the server's clock, when unknown. */
    public static long getTimestamp(Context context, ActivityObject activityObject) {
        Long published = activityObject.getPublished();
        return published != null ? published : LocalTimeUtils.INSTANCE.getCurrentLocalTime(context);
    }

    private static ActivityObject getVehicle(ActivityObject activityObject) {
        ActivityObject[] candidates = {
                activityObject.getTarget(), activityObject.getObject(), activityObject.getActor(), activityObject.getResult()
        };
        for (ActivityObject candidate : candidates) {
            if (candidate != null && TYPE_VEHICLE.equalsIgnoreCase(candidate.getType()) && !TextUtils.isEmpty(candidate.getId())) {
                return candidate;
            }
        }
        return null;
    }

    /** The element's own location, else the element itself when it has a position. */
    private static ActivityObject placeOf(ActivityObject element) {
        if (element == null) {
            return null;
        }
        ActivityObject location = place(element.getLocation());
        return location != null ? location : place(element);
    }

    private static ActivityObject place(ActivityObject element) {
        return element != null && element.getLat() != null && element.getLng() != null ? element : null;
    }

    private static String address(ActivityObject element) {
        if (element == null) {
            return null;
        }
        if (element.getAddress() != null && !TextUtils.isEmpty(element.getAddress().getFormattedAddress())) {
            return element.getAddress().getFormattedAddress();
        }
        return TextUtils.isEmpty(element.getName()) ? null : element.getName();
    }

    private static String elementText(Context context, ActivityObject element) {
        if (element == null) {
            return null;
        }
        String text = text(context, element.getSummaryMap(), element.getSummary());
        return text != null ? text : element.getName();
    }

    /**
     * The text of a language map for the device's language, else English, else any; the fallback
     * when the map has none.
     */
    private static String text(Context context, Map<String, String> map, String fallback) {
        if (map != null && !map.isEmpty()) {
            Locale locale = context.getResources().getConfiguration().locale;
            if (locale == null) {
                locale = Locale.getDefault();
            }
            String[] keys = {locale.toString(), locale.getLanguage(), DEFAULT_LANGUAGE};
            for (String key : keys) {
                String value = map.get(key);
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
            for (String value : map.values()) {
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return TextUtils.isEmpty(fallback) ? null : fallback;
    }
}
