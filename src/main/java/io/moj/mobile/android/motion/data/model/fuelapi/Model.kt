/*
 * Gson-mapped model record that nests a full Make object under the "make" key. Code, name, year
 * and timestamps stay nullable Strings, and a missing key leaves null.
 */
package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

data class Model(
    @SerializedName("code")
    var code: String?,
    @SerializedName("created")
    var created: String?,
    @SerializedName("id")
    var id: String?,
    @SerializedName("make")
    var make: Make?,
    @SerializedName("modified")
    var modified: String?,
    @SerializedName("name")
    var name: String?,
    @SerializedName("year")
    var year: String?
)
