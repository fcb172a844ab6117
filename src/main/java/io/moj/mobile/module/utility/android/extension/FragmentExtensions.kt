package io.moj.mobile.module.utility.android.extension

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * The support action bar of the hosting activity; null while detached, in a non-AppCompat
 * activity or when the activity has no action bar.
 */
private val Fragment.supportActionBar
    get() = (activity as? AppCompatActivity)?.supportActionBar

/**
 * Sets the title of the hosting activity's support action bar, if there is one.
 */
fun Fragment.setTitleSupport(title: CharSequence?) {
    supportActionBar?.title = title
}

/**
 * Sets the subtitle of the hosting activity's support action bar; null removes it.
 */
fun Fragment.setSubtitle(subtitle: CharSequence?) {
    supportActionBar?.subtitle = subtitle
}

/**
 * The subtitle of the hosting activity's support action bar. Writing it is [setSubtitle].
 */
var Fragment.subtitle: CharSequence?
    get() = supportActionBar?.subtitle
    @JvmName("setSubtitleProperty")
    set(value) = setSubtitle(value)
