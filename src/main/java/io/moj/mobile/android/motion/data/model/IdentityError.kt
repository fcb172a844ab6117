package io.moj.mobile.android.motion.data.model

import com.google.gson.annotations.SerializedName

/**
 * The OAuth error body of the identity server, e.g. {"error":"invalid_grant",
 * "error_description":"Invalid credentials."}.
 */
class IdentityError(
    @SerializedName("error") val error: String? = null,
    @SerializedName("error_description") val errorDescription: String? = null
)
