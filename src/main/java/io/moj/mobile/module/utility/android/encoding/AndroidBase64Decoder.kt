package io.moj.mobile.module.utility.android.encoding

import android.util.Base64

import io.moj.java.sdk.model.interfaces.Base64Decoder

/**
 * The SDK's Base64 decoding done by the platform's android.util.Base64.
 */
class AndroidBase64Decoder : Base64Decoder {
    override fun decode(base64: String): ByteArray = Base64.decode(base64, Base64.DEFAULT)
}
