package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.dataone.DataOneDecodeResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The DataOne VIN decoder.
 */
interface DataOneApi {

    /** @param q a DecoderQuery as JSON */
    @GET("webservices/vindecoder/decode")
    fun decodeVin(@Query("q") q: String): Call<DataOneDecodeResponse>
}
