package io.moj.mobile.android.motion.data.model

/**
 * One request the app made and what came back, kept in the app's database for the debug network
 * screen (only while debug info is on). code 999 marks a request that got no response.
 */
class NetworkRequestResponse(
    @Suppress("PropertyName") var Id: String? = null,
    var screenName: String? = null,
    var callbackName: String? = null,
    var timestamp: Long = 0L,
    var request: String? = null,
    var code: Int = 0,
    var response: String? = null,
    var roundTripTimeInMs: Long = 0L,
    var body: String? = null
) {
    @Suppress("PropertyName")
    var _id: Long? = null
}
