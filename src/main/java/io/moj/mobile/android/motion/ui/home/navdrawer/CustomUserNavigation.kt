/*
 * Offers three overridable link hooks that do nothing here. It also offers launch, which starts
 * WebViewPostActivity with a URL, optional post data, a title, a null argument and the NULL
 * analytics event.
 */
package io.moj.mobile.android.motion.ui.home.navdrawer

import android.content.Context
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.WebViewPostActivity

open class CustomUserNavigation(val context: Context) {

    open fun openFistLink(vararg args: String?) {

    }

    open fun openSecondLink(vararg args: String) {
    }

    open fun openThirdLink(vararg args: String) {

    }

    fun launch(url: String, postData: String?, title: String) {
        context.startActivity(WebViewPostActivity.newIntent(context, url, postData, title,
                null, Event.NULL))
    }
}
