package io.moj.mobile.android.motion.ui

import androidx.annotation.DrawableRes

/**
 * An image for a screen to show: a remote picture loaded from [Url.url], or a drawable bundled
 * with the app.
 */
sealed class ImageVO {

    data class Url(val url: String) : ImageVO()

    data class Resource(@DrawableRes val resId: Int) : ImageVO()
}
