/*
 * Holds one node of a timeline entry as parsed by Gson, such as an actor, a place or a result.
 * Each property reads a lowercase JSON key and also accepts its capitalised alternate, so either
 * casing from the server fills the same field. Absent keys leave the property null.
 */
package io.moj.mobile.android.motion.data.model.timeline

import com.google.gson.annotations.SerializedName

import io.moj.java.sdk.model.TirePressureObject

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor. Because
 * attributedTo nests another element, the generated equals, hashCode and toString recurse through
 * that chain.
 */
data class TimelineElement(
    @SerializedName(
        value = "id",
        alternate = ["Id"]
    )
    var id: String? = null,
    @SerializedName(
        value = "name",
        alternate = ["Name"]
    )
    var name: String? = null,
    @SerializedName(
        value = "summary",
        alternate = ["Summary"]
    )
    var summary: String? = null,
    @SerializedName(
        value = "latitude",
        alternate = ["Latitude"]
    )
    var latitude: Double? = null,
    @SerializedName(
        value = "longitude",
        alternate = ["Longitude"]
    )
    var longitude: Double? = null,
    @SerializedName(
        value = "attributedTo",
        alternate = ["AttributedTo"]
    )
    var attributedTo: TimelineElement? = null,
    @SerializedName(
        value = "duration",
        alternate = ["Duration"]
    )
    var duration: String? = null,
    @SerializedName(
        value = "polyline",
        alternate = ["Polyline"]
    )
    var polyline: String? = null,
    @SerializedName(
        value = "radius",
        alternate = ["Radius"]
    )
    var radius: Double? = null,
    @SerializedName(
        value = "tags",
        alternate = ["Tags"]
    )
    var tags: List<String>? = null,
    @SerializedName(
        value = "tirePressureObject",
        alternate = ["TirePressureObject"]
    )
    var tirePressureObject: TirePressureObject? = null
)
