/*
 * Gson-mapped make record whose fields are all nullable Strings, so absent JSON keys stay null.
 */
package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

data class Make(
    @SerializedName("created")
    var created: String?,
    @SerializedName("id")
    var id: String?,
    @SerializedName("modified")
    var modified: String?,
    @SerializedName("name")
    var name: String?
)
