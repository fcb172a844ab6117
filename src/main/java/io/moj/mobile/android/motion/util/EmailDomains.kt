package io.moj.mobile.android.motion.util

/**
 * Common e-mail domains, offered to complete an address as the user types it.
 */
object EmailDomains {
    @JvmField
    val LIST = arrayOf(
        "gmail.com", "yahoo.com", "hotmail.com", "outlook.com", "icloud.com",
        "aol.com", "live.com", "msn.com", "comcast.net", "me.com"
    )
}
