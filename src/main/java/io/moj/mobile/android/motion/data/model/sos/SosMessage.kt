package io.moj.mobile.android.motion.data.model.sos

/**
 * The text sent with an SOS: the server's default, or the user's own when enabled.
 */
class SosMessage {
    var defaultMessage: String? = null
    var customMessage: String? = null
    var isEnableCustomMessage: Boolean = false
}
