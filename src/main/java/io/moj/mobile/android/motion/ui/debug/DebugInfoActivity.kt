/*
 * Hosts a single debug screen picked by the SCREEN extra: newIntent stores the screen name, and
 * onCreate reads it back both as the toolbar title and as the key that decides which fragment
 * fills the content container.
 */
package io.moj.mobile.android.motion.ui.debug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class DebugInfoActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_toolbar)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val customTitle = intent.getStringExtra(SCREEN)
        ToolbarUtils.setupActionBar(this, toolbar, true, customTitle)

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding again would stack a duplicate; unknown
        // names leave the container empty.
        if (savedInstanceState == null && customTitle != null) {
            when (customTitle) {
                NETWORK -> addFragment(R.id.container_content, DebugNetworkFragment.newInstance(), false, true)
                ANALYTICS -> addFragment(R.id.container_content, DebugAnalyticsFragment.newInstance(), false, true)
            }
        }
    }

    companion object {
        /**
         * Constants to identify which fragment to load.
         */
        const val SCREEN = "SCREEN"
        /**
         * These values also become the toolbar title.
         */
        const val NETWORK = "Network"
        const val ANALYTICS = "Analytics"

        fun newIntent(context: Context, screen: String): Intent {
            return Intent(context, DebugInfoActivity::class.java).apply {
                putExtra(SCREEN, screen)
            }
        }
    }
}
