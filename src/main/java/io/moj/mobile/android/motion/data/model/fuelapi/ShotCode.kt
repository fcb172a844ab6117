package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

/**
 * The camera angle of a Fuel API asset and the paint colour it shows.
 */
data class ShotCode(
    @SerializedName("code")
    var code: String? = null,
    @SerializedName("color")
    var color: Color? = null
)
