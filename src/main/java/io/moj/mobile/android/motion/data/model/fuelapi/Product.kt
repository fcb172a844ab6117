package io.moj.mobile.android.motion.data.model.fuelapi

import com.google.gson.annotations.SerializedName

data class Product(
    @SerializedName("created")
    var created: String?,
    @SerializedName("id")
    var id: String?,
    @SerializedName("modified")
    var modified: String?,
    @SerializedName("name")
    var name: String?,
    @SerializedName("productFormats")
    var productFormats: List<ProductFormat> = listOf(),
    @SerializedName("type")
    var type: String?
) {
    /**
     * Tries the IDs in order and returns the formats for the first ID that has an asset URL. For
     * example, with IDs a and b, if a has none, b's formats come back.
     */
    fun getPrioritizedProductFormats(productIds: List<String>): List<ProductFormat> {
        productIds.forEach { id ->
            val options = productFormats.filter { it.id == id }.filter { it.assets.any { asset -> asset.url != null } }
            if (options.isNotEmpty()) {
                return options // Return the first valid option found according to the order of IDs
            }
        }
        // Returns this when no ID matched or the list was empty.
        return emptyList() // Return an empty list if no options are found
    }
}
