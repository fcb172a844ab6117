package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.Document
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The user's glovebox documents.
 */
interface GloveboxApi {

    /** The user's documents of the given types (DocumentType.serverKey), newest first. */
    @GET("glovebox/documents")
    fun getDocuments(@Query("types") types: List<String>): Call<List<Document>>

    /** Stores a new document; answers it with its id and createdOn. */
    @POST("glovebox/documents")
    fun postDocument(@Body document: Document): Call<Document>

    /** Replaces a document; answers it. */
    @PUT("glovebox/documents/{id}")
    fun putDocument(@Path("id") id: String, @Body document: Document): Call<Document>

    @DELETE("glovebox/documents/{id}")
    fun deleteDocument(@Path("id") id: String): Call<Void>
}
