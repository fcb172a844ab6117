package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.payment.NewPaymentMethod
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Payment methods, on the services host.
 */
interface PaymentApi {

    @GET("payment/methods")
    fun getPaymentMethods(): Call<List<PaymentMethod>>

    /** Adds a card; 400 with the server's message when it is not valid. */
    @POST("payment/methods")
    fun addPaymentMethod(@Body paymentMethod: NewPaymentMethod): Call<PaymentMethod>

    @DELETE("payment/methods/{id}")
    fun deletePaymentMethod(@Path("id") id: String): Call<Void>

    /** Makes the card the one that pays by default. */
    @PUT("payment/methods/{id}/default")
    fun setDefaultPaymentMethod(@Path("id") id: String): Call<PaymentMethod>
}
