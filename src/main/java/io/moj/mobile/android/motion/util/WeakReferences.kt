package io.moj.mobile.android.motion.util

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A read-only property that holds its value weakly, so a pending callback does not keep a screen
 * alive: `private val parent by weak(fragment)` reads null once the fragment is collected.
 */
fun <T> weak(value: T?): ReadOnlyProperty<Any?, T?> = WeakProperty(value)

private class WeakProperty<T>(value: T?) : ReadOnlyProperty<Any?, T?> {
    private val reference = WeakReference(value)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()
}
