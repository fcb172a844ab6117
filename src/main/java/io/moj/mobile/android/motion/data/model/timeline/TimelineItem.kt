/*
 * Models one timeline entry that Gson fills from the server, nesting TimelineElement values for
 * the actor, origin, target, result, location, object and icon. Most fields read a lowercase key
 * with a capitalised alternate, but the two score fields take the capitalised form first. The raw
 * published string becomes epoch milliseconds on demand. The result id and the two scores decide
 * whether the scores must be fetched again.
 */
package io.moj.mobile.android.motion.data.model.timeline

import com.google.gson.annotations.SerializedName

import io.moj.java.sdk.model.MojioObject
import io.moj.java.sdk.utils.TimeUtils

class TimelineItem : MojioObject {

    /**
     * These strings equal the names of the vehicleId, startTimeAsLong and refId properties, so
     * they must change together with those properties.
     */
    companion object {
        const val VEHICLE_ID: String = "vehicleId"
        const val START_TIME_AS_LONG: String = "startTimeAsLong"
        const val REF_ID: String = "refId"
    }

    @SerializedName(
        value = "id",
        alternate = ["Id"]
    )
    /**
     * Kept private and read only through getId, which overrides the MojioObject accessor. Nothing
     * in this class assigns it, so its value comes from deserialization alone.
     */
    private var Id: String? = null

    @SerializedName(
        value = "timelineType",
        alternate = ["TimelineType"]
    )
    var type: TimelineType? = null

    @SerializedName(
        value = "name",
        alternate = ["Name"]
    )
    var name: String? = null

    @SerializedName(
        value = "summary",
        alternate = ["Summary"]
    )
    var summary: String? = null

    @SerializedName(
        value = "actor",
        alternate = ["Actor"]
    )
    var actor: TimelineElement? = null

    @SerializedName(
        value = "origin",
        alternate = ["Origin"]
    )
    var origin: TimelineElement? = null

    @SerializedName(
        value = "target",
        alternate = ["Target"]
    )
    var target: TimelineElement? = null

    @SerializedName(
        value = "result",
        alternate = ["Result"]
    )
    var result: TimelineElement? = null

    @SerializedName(
        value = "location",
        alternate = ["Location"]
    )
    var location: TimelineElement? = null

    @SerializedName(
        value = "object",
        alternate = ["Object"]
    )
    var obj: TimelineElement? = null

    @SerializedName(
        value = "published",
        alternate = ["Published"]
    )
    var published: String? = null

    @SerializedName(
        value = "startTime",
        alternate = ["StartTime"]
    )
    var startTime: String? = null

    @SerializedName(
        value = "vehicleId",
        alternate = ["VehicleId"]
    )
    var vehicleId: String? = null

    @SerializedName(
        value = "startTimeAsLong",
        alternate = ["StartTimeAsLong"]
    )
    /**
     * Not nullable, so a missing key leaves 0 rather than null.
     */
    var startTimeAsLong: Long = 0

    @SerializedName(
        value = "icon",
        alternate = ["Icon"]
    )
    var icon: TimelineElement? = null

    /**
     * Has no SerializedName, so Gson matches the field name embeddedItems under its default
     * naming; the list is mutable and may stay null.
     */
    var embeddedItems: MutableList<TimelineItem>? = null

    var refId: String? = null

    /**
     * The primary key is capitalised here, the reverse of the other fields, so serializing writes
     * DriverScore while lowercase input is still accepted.
     */
    @SerializedName(
        value = "DriverScore",
        alternate = ["driverScore"]
    )
    var driverScore: Float? = null

    @SerializedName(
        value = "AverageDriverScore",
        alternate = ["averageDriverScore"]
    )
    var averageDriverScore: Float? = null

    override fun getId(): String? {
        return Id
    }

    fun getPublishedAsLong(): Long {
        // Hands the published timestamp string to TimeUtils on every call rather than caching the
        // result.
        return TimeUtils.convertTimestampToMillis(published)
    }

    // A score refresh is needed when the item has a result id but a score is still missing.
    fun shouldUpdateDriverScore(): Boolean {
        // Example: a result id of "r1" with driverScore 4.2 and averageDriverScore null gives
        // true. A null result or an empty id gives false whatever the scores.
        return ((!result?.id.isNullOrEmpty()) && (driverScore == null || averageDriverScore == null))
    }

    override fun toString(): String {
        return "TimelineItem(Id=$Id, type=$type, name=$name, summary=$summary, actor=$actor, origin=$origin, target=$target, result=$result, location=$location, obj=$obj, published=$published, startTime=$startTime, vehicleId=$vehicleId, startTimeAsLong=$startTimeAsLong, icon=$icon, embeddedItems=$embeddedItems, refId=$refId, driverScore=$driverScore, averageDriverScore=$averageDriverScore)"
    }
}
