/*
 * Shows one web page in a WebViewFragment under the shared toolbar, using a title taken from the
 * intent. newIntent packs the URL, title, screen key and optional exit event into extras. onCreate
 * reads the URL back and adds the fragment. Pressing the up button logs the exit event if one was
 * given, then finishes the activity.
 */
package io.moj.mobile.android.motion.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.shared.WebViewFragment

class WebViewActivity : ToolbarActivity() {
    override val toolbarTitle: String?
        get() = intent.getStringExtra(EXTRA_TITLE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            val url = intent.getStringExtra(EXTRA_URL)
            addFragment(R.id.container_content, WebViewFragment.newInstance(url), isAnimated = false, showProgress = false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item!!.itemId == android.R.id.home) {
            val exitEventKey = intent.getStringExtra(EXTRA_EXIT_EVENT)
            // The exit event is optional when the intent is built
            if (exitEventKey != null) {
                trackEvent(Event.fromKey(exitEventKey))
            }
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private const val EXTRA_EXIT_EVENT = "EXTRA_EXIT_EVENT"
        private const val EXTRA_SCREEN = "EXTRA_SCREEN"
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_URL = "EXTRA_URL"

        fun newIntent(context: Context, url: String, title: String, screenKey: String?, exitEvent: Event?): Intent {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_SCREEN, screenKey)
            // A null exitEvent stores a null extra, which getStringExtra returns as null, so no
            // event is tracked on exit.
            intent.putExtra(EXTRA_EXIT_EVENT, exitEvent?.key)
            return intent
        }
    }
}
