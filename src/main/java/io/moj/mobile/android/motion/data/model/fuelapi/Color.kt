package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

/**
 * This class models color data from Fuel API.
 */
data class Color(@SerializedName("oem_name")
                 var oemName: String?,

                 @SerializedName("rgb1")
                 var rgb1: String?,

                 @SerializedName("simple_name")
                 var simpleName: String?)
