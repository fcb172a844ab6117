package io.moj.mobile.android.motion.data.model.payment

/**
 * A card the user adds, as typed; the payment service checks and keeps it.
 */
data class NewPaymentMethod(
    val cardNumber: String,
    val expiryMonth: Int,
    val expiryYear: Int,
    val cvc: String,
    val holderName: String
)
