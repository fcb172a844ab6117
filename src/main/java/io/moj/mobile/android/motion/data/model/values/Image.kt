package io.moj.mobile.android.motion.data.model.values

import com.google.gson.annotations.SerializedName

/**
 * An image stored by the image API: its id and where to read it.
 */
data class Image(
    @SerializedName("Id") var id: String? = null,
    @SerializedName("Url") var url: String? = null
)
