package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.opis.UserTicket
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * OPIS real-time gas prices. Answers are XML, read as text (see OpisInitCallback and
 * OpisGasStationsCallback). Every station query carries the session ticket from [init], taken
 * from [UserTicket] when the call is made.
 *
 * A station query looks for stations within radius miles (10 when not given) of (lat, lng), keeps
 * the maxResults nearest (50 when not given) that sell the product (Unleaded, Midgrade, Premium or
 * Diesel), and lists them cheapest first. A query "WithDistance" also gives each station's
 * distance in miles from the reference point.
 */
interface OpisApi {

    /** Opens a session: <string>ticket</string>. */
    @GET("ClientInitialize")
    fun init(): Call<String>

    @GET("GetStationPricesByLatLong")
    fun getByLatLongSortByProduct(
        @Query("lat") lat: String,
        @Query("lng") lng: String,
        @Query("product") product: String,
        @Query("ticket") userTicket: String? = UserTicket.value
    ): Call<String>

    /** Distances from (currentLat, currentLong). */
    @GET("GetStationPricesByLatLongWithDistance")
    fun getByLatLongSortByProductWithDistance(
        @Query("lat") latitude: String,
        @Query("lng") longitude: String,
        @Query("product") productType: String,
        @Query("refLat") currentLat: String,
        @Query("refLng") currentLong: String,
        @Query("ticket") userTicket: String? = UserTicket.value
    ): Call<String>

    /** Distances from the vehicle. */
    @GET("GetStationPricesByLatLongWithDistance")
    fun getByLatLongSortByProductWithDistance(
        @Query("lat") latitude: String,
        @Query("lng") longitude: String,
        @Query("product") product: String,
        @Query("radius") radius: String?,
        @Query("refLat") vehicleLatitude: String,
        @Query("refLng") vehicleLongitude: String,
        @Query("ticket") userTicket: String? = UserTicket.value
    ): Call<String>

    /** Distances from the user's own location. */
    @GET("GetStationPricesByLatLongWithDistance")
    fun getByLatLongSortByProductWithDistance(
        @Query("lat") lat: String,
        @Query("lng") lng: String,
        @Query("product") product: String,
        @Query("refLat") myLocLat: String,
        @Query("refLng") myLocLng: String,
        @Query("radius") radius: String? = null,
        @Query("maxResults") maxResults: String? = null,
        @Query("ticket") userTicket: String? = UserTicket.value
    ): Call<String>

    /** Every parameter spelled out; a null brand takes every brand. */
    @GET("GetStationPricesByLatLongWithDistance")
    fun getByLatLongSortByProductWithDistance(
        @Query("brand") brand: String?,
        @Query("lat") latitude: String,
        @Query("lng") longitude: String,
        @Query("product") product: String,
        @Query("radius") radius: String?,
        @Query("maxResults") maxResults: String?,
        @Query("refLat") refLatitude: String,
        @Query("refLng") refLongitude: String,
        @Query("ticket") userTicket: String? = UserTicket.value
    ): Call<String>
}
