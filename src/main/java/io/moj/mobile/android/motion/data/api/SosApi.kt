package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.sos.SosContact
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * SOS: the user's emergency contacts, and the alert that texts them where a vehicle is.
 * A refused request answers 400/404 with {"error": "<ModelStateError name>"} or a MessageResponse,
 * 403 when a contact's number is outside the service's country.
 */
interface SosApi {

    /** {"contacts": [...]}, read by SosContactArrayJsonDeserializer. */
    @GET("sos/contacts")
    fun getSosContacts(): Call<Array<SosContact>>

    /** Adds a contact; answers it with its id. */
    @POST("sos/contacts")
    fun saveSosContact(@Body contact: SosContact): Call<SosContact>

    @PUT("sos/contacts/{id}")
    fun updateSosContact(@Path("id") id: String, @Body contact: SosContact): Call<SosContact>

    /** Texts every contact the vehicle's last known address. */
    @POST("sos/vehicles/{vehicleId}")
    fun sendSos(@Path("vehicleId") vehicleId: String): Call<Void>
}
