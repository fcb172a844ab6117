package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

/**
 * This class models a Fuel API color asset.
 */
data class ColorAsset(@SerializedName("shotCode")
                      var shotCode: ShotCode?,

                      @SerializedName("url")
                      var url: String?)
