package io.moj.mobile.android.motion.data.model.opis

/**
 * The OPIS session ticket of this app run, set by the init request. Every gas station query
 * carries it; null until the first init answers.
 */
object UserTicket {
    @Volatile
    var value: String? = null
}
