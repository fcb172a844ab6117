package io.moj.mobile.module.utility.android.extension

/**
 * The log tag of the receiver, the same as [TAG].
 */
fun Any.getTAG(): String = TAG

/**
 * The log tag of [any], the same as any.TAG; for callers that have no receiver at hand.
 */
@JvmName("getTAGOf")
fun getTAG(any: Any): String = any.TAG
