package io.moj.mobile.android.motion.data.model.sos

/**
 * The body of a refused SOS request: {"error": "<model state error name>"}.
 */
class SosErrorResponse {
    var error: String? = null
}
