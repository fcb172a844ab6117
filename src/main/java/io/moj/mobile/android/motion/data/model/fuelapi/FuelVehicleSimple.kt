/*
 * Holds one vehicle record that Gson reads from JSON, with each property bound to a snake_case key
 * by @SerializedName. Year and door count stay unparsed nullable Strings.
 */
package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin also gives a no-argument constructor, and any key
 * absent from the JSON leaves its property null.
 */
data class FuelVehicleSimple(
    @SerializedName("bodytype")
    var bodytype: String? = null,
    @SerializedName("created")
    var created: String? = null,
    @SerializedName("drivetrain")
    var drivetrain: String? = null,
    @SerializedName("drivetype_desc")
    var drivetypeDesc: String? = null,
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("make_name")
    var makeName: String? = null,
    @SerializedName("model_name")
    var modelName: String? = null,
    @SerializedName("modified")
    var modified: String? = null,
    @SerializedName("num_doors")
    var numDoors: String? = null,
    @SerializedName("trim")
    var trim: String? = null,
    @SerializedName("year")
    var year: String? = null
)
