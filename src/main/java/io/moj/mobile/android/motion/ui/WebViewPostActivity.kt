/*
 * Shows a web page loaded with optional POST data, passing the URL and body to a
 * WebViewPostFragment under the shared toolbar. The activity finds that fragment in the content
 * container and offers it each back press first. Default back handling runs only if there is no
 * fragment or it declines the press. The up button logs the optional exit event and finishes.
 */
package io.moj.mobile.android.motion.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.analytics.Screen
import io.moj.mobile.android.motion.ui.shared.WebViewPostFragment

class WebViewPostActivity : ToolbarActivity() {
    override val toolbarTitle: String?
        get() = intent.getStringExtra(EXTRA_TITLE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; a restored instance already holds its fragment.
        if (savedInstanceState == null) {
            val url = intent.getStringExtra(EXTRA_URL)
            val postData = intent.getStringExtra(EXTRA_POST_DATA)
            addFragment(R.id.container_content, WebViewPostFragment.newInstance(url, postData), isAnimated = false, showProgress = false)
        }
    }

    override fun getFragment(): WebViewPostFragment? {
        val fragment = supportFragmentManager.findFragmentById(R.id.container_content)
        // The as? cast gives null when the container is empty or holds a fragment of another type.
        return fragment as? WebViewPostFragment
    }

    override fun onBackPressed() {
        val fragment = getFragment()
        // A true result from the fragment means it handled the press, so the activity stays open.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed()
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
        private const val EXTRA_POST_DATA = "EXTRA_POST_DATA"
        private const val EXTRA_SCREEN = "EXTRA_SCREEN"
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_URL = "EXTRA_URL"
        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content

        fun newIntent(context: Context, url: String, postData: String?, title: String, screen: Screen?, exitEvent: Event?): Intent {
            val intent = Intent(context, WebViewPostActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            // A null postData is stored as a null extra and is read back as null in onCreate.
            intent.putExtra(EXTRA_POST_DATA, postData)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_SCREEN, screen?.key)
            // Left null when no exit event is given, so the up button then only finishes.
            intent.putExtra(EXTRA_EXIT_EVENT, exitEvent?.key)
            return intent
        }
    }
}
