package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleFull
import io.moj.mobile.android.motion.data.model.fuelapi.FuelVehicleSimple
import io.moj.mobile.android.motion.data.model.fuelapi.Make
import io.moj.mobile.android.motion.data.model.fuelapi.Model
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Fuel API: vehicle makes, models and trims, and pictures of each vehicle in its paint colours.
 */
interface FuelApi {

    /** Model years with vehicles, newest first. */
    @GET("v1/json/years")
    fun years(): Call<List<String>>

    @GET("v1/json/makes")
    fun makes(): Call<List<Make>>

    /** The make's models, every year. */
    @GET("v1/json/models/{makeId}")
    fun models(@Path("makeId") makeId: String): Call<List<Model>>

    /**
     * Vehicles (one per trim) matching the names, case-insensitively. [model] is a full model name,
     * [baseModel] matches models that start with it; the ones left null match all.
     */
    @GET("v1/json/vehicles")
    fun vehicles(
        @Query("year") year: String,
        @Query("make") make: String,
        @Query("model") model: String? = null,
        @Query("trim") trim: String? = null,
        @Query("baseModel") baseModel: String? = null
    ): Call<List<FuelVehicleSimple>>

    /** One vehicle with its products (pictures). */
    @GET("v1/json/vehicle/{id}")
    fun vehicle(@Path("id") id: String): Call<FuelVehicleFull>

    companion object {
        /** The product formats (side views) to show, most wanted first. */
        val PRODUCT_FORMAT_IDS = ProductFormatIds(listOf("11", "12"))
    }

    class ProductFormatIds(val productIds: List<String>)
}
