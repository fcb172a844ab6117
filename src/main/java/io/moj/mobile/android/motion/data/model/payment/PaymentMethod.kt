package io.moj.mobile.android.motion.data.model.payment

/**
 * A payment card kept by the payment service; only its brand and last four digits are known to
 * the app. The default card pays for parking unless the user picks another.
 */
data class PaymentMethod(
    var id: String? = null,
    var brand: String? = null,
    var last4: String? = null,
    var expiryMonth: Int = 0,
    var expiryYear: Int = 0,
    var holderName: String? = null,
    var isDefault: Boolean = false
)
