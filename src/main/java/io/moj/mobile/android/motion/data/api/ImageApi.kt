package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.values.Image
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Stores the user's pictures. A stored image is read back at its url with the access token.
 */
interface ImageApi {

    /**
     * Uploads one image (a multipart part named "image").
     *
     * @param encrypt whether the server keeps it encrypted at rest
     */
    @Multipart
    @POST("images")
    fun saveImage(@Part image: MultipartBody.Part, @Query("encrypt") encrypt: Boolean): Call<Image>
}
