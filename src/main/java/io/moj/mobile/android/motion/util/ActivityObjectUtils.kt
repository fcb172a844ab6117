package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.java.sdk.model.stream.ActivityObject
import io.moj.java.sdk.model.stream.ActivityObjectType
import java.util.Locale

/**
 * Reads the parts of an activity-stream object (a pushed or listed vehicle activity) that the
 * notifications and screens need. An activity names its vehicle as the target (or object, actor or
 * result) of Type "Vehicle"; its result is what came of it (a trip), its object what it is about
 * (a geofence, a trouble code, a recall) and its location where it happened. Texts come from the
 * name and summary maps in the device's language, falling back to English and then to the plain
 * Name and Summary.
 */
object ActivityObjectUtils {

    private const val TYPE_VEHICLE = "Vehicle"
    private const val DEFAULT_LANGUAGE = "en"

    /** The kind of the activity (its Type), or null when it is none of ActivityObjectType. */
    @JvmStatic
    fun getActivityType(activityObject: ActivityObject?): ActivityObjectType? {
        val type = activityObject?.type ?: return null
        return ActivityObjectType.values().firstOrNull { it.name.equals(type, ignoreCase = true) }
    }

    /** The id of the vehicle the activity is about, or null when it names none. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getVehicleId(context: Context, activityObject: ActivityObject): String? = getVehicle(activityObject)?.id

    /** The name of the activity's vehicle; the default vehicle name when it has none. */
    @JvmStatic
    fun getVehicleName(context: Context, activityObject: ActivityObject): String {
        val vehicle = getVehicle(activityObject)
        val name = vehicle?.let { localized(context, it.nameMap) ?: it.name }
        return if (name.isNullOrBlank()) VehicleUtils.getDefaultVehicleName(context) else name
    }

    @JvmStatic
    fun getResultId(activityObject: ActivityObject): String? = activityObject.result?.id

    @JvmStatic
    fun getTargetId(activityObject: ActivityObject): String? = activityObject.target?.id

    @JvmStatic
    fun getObjectId(activityObject: ActivityObject): String? = activityObject.`object`?.id

    @JvmStatic
    fun getObjectName(activityObject: ActivityObject): String? = activityObject.`object`?.name

    /** The activity's own title (its name map), or null. */
    @JvmStatic
    fun getNameMapString(context: Context, activityObject: ActivityObject): String? =
        localized(context, activityObject.nameMap) ?: activityObject.name

    /** The activity's own text (its summary map), or null. */
    @JvmStatic
    fun getSummaryMapString(context: Context, activityObject: ActivityObject): String? =
        localized(context, activityObject.summaryMap) ?: activityObject.summary

    /** The text of the activity's result (its summary map, else its name), or null. */
    @JvmStatic
    fun getNameFromSummaryMap(context: Context, activityObject: ActivityObject): String? =
        activityObject.result?.let { localized(context, it.summaryMap) ?: it.summary ?: it.name }

    /** The text of the activity's object (its summary map, else its name), or null. */
    @JvmStatic
    fun getNameFromObjectSummaryMap(context: Context, activityObject: ActivityObject): String? =
        activityObject.`object`?.let { localized(context, it.summaryMap) ?: it.summary ?: it.name }

    /** Where the activity happened, with Lat and Lng; null when it has no position. */
    @JvmStatic
    fun getLocation(activityObject: ActivityObject): ActivityObject? = place(activityObject.location)

    /** The position of the activity's result (e.g. a started trip), or null. */
    @JvmStatic
    fun getResultLocation(activityObject: ActivityObject): ActivityObject? =
        activityObject.result?.let { place(it.location) ?: place(it) }

    /** The area of the activity's object (e.g. a geofence, with its Radius), or null. */
    @JvmStatic
    fun getObjectLocation(activityObject: ActivityObject): ActivityObject? =
        activityObject.`object`?.let { place(it.location) ?: place(it) }

    /** The position of the activity's actor, or null. */
    @JvmStatic
    fun getActorLocation(activityObject: ActivityObject): ActivityObject? =
        activityObject.actor?.let { place(it.location) ?: place(it) }

    /** The address of where the activity happened (its formatted address, else its name). */
    @JvmStatic
    fun getLocationAddress(activityObject: ActivityObject): String? = address(activityObject.location)

    /** The address of the actor's position, or null. */
    @JvmStatic
    fun getActorLocationAddress(activityObject: ActivityObject): String? =
        activityObject.actor?.let { address(it.location) ?: address(getActorLocation(activityObject)) }

    /** When the activity was published (epoch millis); now, by the server's clock, when unknown. */
    @JvmStatic
    fun getTimestamp(context: Context, activityObject: ActivityObject): Long =
        activityObject.published ?: LocalTimeUtils.getCurrentLocalTime(context)

    private fun getVehicle(activityObject: ActivityObject): ActivityObject? =
        listOf(activityObject.target, activityObject.`object`, activityObject.actor, activityObject.result)
            .firstOrNull { it != null && TYPE_VEHICLE.equals(it.type, ignoreCase = true) && !it.id.isNullOrEmpty() }

    private fun place(element: ActivityObject?): ActivityObject? =
        element?.takeIf { it.lat != null && it.lng != null }

    private fun address(element: ActivityObject?): String? =
        element?.address?.formattedAddress?.takeIf { it.isNotBlank() } ?: element?.name?.takeIf { it.isNotBlank() }

    /** The text for the device's language, else English, else any; null for no or an empty map. */
    private fun localized(context: Context, map: Map<String, String>?): String? {
        if (map.isNullOrEmpty()) {
            return null
        }
        val locale = context.resources.configuration.locale ?: Locale.getDefault()
        return map[locale.toString()]
            ?: map[locale.language]
            ?: map[DEFAULT_LANGUAGE]
            ?: map.values.firstOrNull { it.isNotBlank() }
    }
}
