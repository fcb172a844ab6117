/*
 * Small general helpers: a class-name tag for any object, an all-or-nothing null check over
 * several values, and Koin lookup from code that is not a component.
 */
package io.moj.mobile.module.utility.android.extension

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Anonymous classes fall back to the full class name.
 */
val Any.TAG: String
    get() = if (!javaClass.isAnonymousClass) javaClass.simpleName else javaClass.name

/**
 * Runs closure only when no element is null, so ifLet(a, null) returns null without calling it.
 */
fun <T : Any, R> ifLet(vararg elements: T?, closure: (List<T>) -> R?): R? {
    return if (elements.all { it != null })
        closure(elements.filterNotNull())
    else
        null
}

/**
 * Resolves an instance from Koin's root scope outside of a KoinComponent.
 */
inline fun <reified T> getKoinInstance(): T {
    return object : KoinComponent {
        val value: T by inject()
    }.value
}
