package io.moj.mobile.android.motion.ui.settings.geofence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * The geofences: their list, and the editor of one geofence or of a new one. Opened from the
 * navigation drawer (the list, with what geofences are while the user has none), from the create
 * geofence card (straight to a new geofence when there is none yet) and from a card about one
 * geofence (its editor).
 */
class GeofenceActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        ToolbarUtils.setupActionBar(this, findViewById<Toolbar>(R.id.toolbar), true, R.string.geofences_title)

        if (savedInstanceState == null) {
            val hasGeofences = intent.getBooleanExtra(EXTRA_HAS_GEOFENCES, false)
            val geofenceId = intent.getStringExtra(EXTRA_GEOFENCE_ID)
            val fragment = when {
                geofenceId != null -> GeofenceAddEditFragment.newInstance(geofenceId)
                !hasGeofences && !intent.getBooleanExtra(EXTRA_SHOW_INTRO, true) -> GeofenceAddEditFragment.newInstance(null)
                else -> GeofenceListFragment.newInstance(!hasGeofences)
            }
            addFragment(CONTAINER_RES_ID, fragment, false, false)
        }
    }

    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        supportActionBar?.title = title
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getFragment(): BaseFragment? = supportFragmentManager.findFragmentById(CONTAINER_RES_ID) as? BaseFragment

    fun onAddGeofenceSelected() {
        addFragment(CONTAINER_RES_ID, GeofenceAddEditFragment.newInstance(null), true, true)
    }

    fun onEditGeofenceSelected(geofenceId: String) {
        addFragment(CONTAINER_RES_ID, GeofenceAddEditFragment.newInstance(geofenceId), true, true)
    }

    /** Back to the list when the editor was opened from it; otherwise the screen is done. */
    fun onGeofenceSaved() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else if (intent.getStringExtra(EXTRA_GEOFENCE_ID) == null) {
            addFragment(CONTAINER_RES_ID, GeofenceListFragment.newInstance(false), false, true)
        } else {
            finish()
        }
    }

    fun onGeofenceDeleted() = onGeofenceSaved()

    companion object {
        private val CONTAINER_RES_ID = R.id.container_content
        private const val EXTRA_HAS_GEOFENCES = "EXTRA_HAS_GEOFENCES"
        private const val EXTRA_SHOW_INTRO = "EXTRA_SHOW_INTRO"
        private const val EXTRA_GEOFENCE_ID = "EXTRA_GEOFENCE_ID"

        /** The list; without geofences it first tells what they are. */
        fun newIntent(context: Context, hasGeofences: Boolean): Intent =
            Intent(context, GeofenceActivity::class.java)
                .putExtra(EXTRA_HAS_GEOFENCES, hasGeofences)

        /** The list, or a new geofence straight away when the user has none. */
        fun newIntentNoIntro(context: Context, hasGeofence: Boolean): Intent =
            newIntent(context, hasGeofence).putExtra(EXTRA_SHOW_INTRO, false)

        fun newIntentForEdit(context: Context, geofenceId: String): Intent =
            Intent(context, GeofenceActivity::class.java)
                .putExtra(EXTRA_HAS_GEOFENCES, true)
                .putExtra(EXTRA_GEOFENCE_ID, geofenceId)
    }
}
