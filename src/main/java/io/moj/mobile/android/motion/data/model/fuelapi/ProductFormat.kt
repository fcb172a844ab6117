package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

/**
 * One way Fuel API renders a product (an image size and angle), with an asset per colour.
 */
data class ProductFormat(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("width")
    var width: String? = null,
    @SerializedName("height")
    var height: String? = null,
    @SerializedName("assets")
    var assets: List<ColorAsset> = listOf()
)
