/*
 * Alexa skills info screen: it reuses the shared toolbar layout, shows the up button with a fixed
 * title resource, and puts AlexaInfoFragment in the content container.
 */
package io.moj.mobile.android.motion.ui.alexa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class AlexaInfoActivity : AuthenticatedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(this, toolbar, true, R.string.alexa_skills_info_title)
        // Added only on first creation, because after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            addFragment(R.id.container_content, AlexaInfoFragment.newInstance(), false, true)
        }
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, AlexaInfoActivity::class.java)
        }
    }
}
