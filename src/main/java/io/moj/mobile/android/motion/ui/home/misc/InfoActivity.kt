/*
 * Hosts the help screen. It inflates a toolbar layout, sets up the action bar with the help title,
 * and places an InfoFragment in the content container. The toolbar's home button is mapped to back
 * navigation, and callers start the screen with the intent built by newIntent.
 */
package io.moj.mobile.android.motion.ui.home.misc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class InfoActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(this, toolbar, true, R.string.nav_help)

        // Only on a fresh start. After recreation the fragment manager restores the fragment it
        // already holds, so adding here again would stack a second copy.
        if (savedInstanceState == null) {
            addFragment(R.id.container_content, InfoFragment.newInstance(), false, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow arrives as android.R.id.home; it is handled as back and
            // consumed.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        fun newIntent(context: Context): Intent =
            Intent(context, InfoActivity::class.java)
    }
}
