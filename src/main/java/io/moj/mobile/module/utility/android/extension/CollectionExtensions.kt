package io.moj.mobile.module.utility.android.extension

/**
 * True for a null or an empty collection.
 */
fun Collection<*>?.isNullOrEmpty(): Boolean = this == null || isEmpty()
