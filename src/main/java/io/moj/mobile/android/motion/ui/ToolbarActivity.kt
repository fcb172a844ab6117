/*
 * Base activity that loads the shared toolbar layout, sets its toolbar up as the action bar, and
 * changes its behaviour when launched from a notification. The notification flag lives only in the
 * launching intent and is read again on each access to isNotification. When the flag is set, the
 * up arrow is turned off and a close menu item sends the user to the home screen. Subclasses set
 * the title and subtitle by overriding the two open properties, which are read during onCreate.
 */
package io.moj.mobile.android.motion.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.module.utility.android.view.ToolbarUtils

abstract class ToolbarActivity : AuthenticatedActivity() {
    /**
     * Assigned in onCreate, so calling showToolbarShadow before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appBarLayout: AppBarLayout

    private val isNotification: Boolean
        get() = intent.getBooleanExtra(EXTRA_IS_NOTIFICATION, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        appBarLayout = findViewById(R.id.appbar)
        // Runs inside super.onCreate of any subclass, so overridden toolbarTitle and
        // toolbarSubtitle must not depend on state the subclass sets later in its own onCreate.
        setupToolbar()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)
        if (isNotification) {
            menuInflater.inflate(R.menu.menu_close, menu)
            menu.findItem(R.id.close).actionView.setOnClickListener {
                startActivity(HomeActivity.newNormalStateIntent(this, null))
            }
            // Returns true so the menu is shown even when the superclass returned false.
            return true
        }
        return result
    }

    fun showToolbarShadow(show: Boolean) {
        // An elevation of zero removes the shadow entirely.
        appBarLayout.elevation = if (show) resources.getDimension(R.dimen.dropshadow_height) else 0f
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        ToolbarUtils.setupActionBar(this as AppCompatActivity, toolbar, !isNotification, toolbarTitle, toolbarSubtitle)
    }

    open val toolbarTitle: String?
        get() = null

    open val toolbarSubtitle: String?
        get() = null

    companion object {
        private const val EXTRA_IS_NOTIFICATION = "EXTRA_IS_NOTIFICATION"

        /**
         * Changes the given intent and returns that same instance, so calls can be chained.
         */
        fun asNotification(intent: Intent): Intent {
            intent.putExtra(EXTRA_IS_NOTIFICATION, true)
            return intent
        }

        @JvmName("markAsNotification")
        fun Intent.asNotification(): Intent = asNotification(this)
    }
}
