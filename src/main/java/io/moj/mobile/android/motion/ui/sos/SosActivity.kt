/*
 * Hosts sending an SOS for one vehicle and managing SOS contacts, with each screen placed as a
 * fragment in one container under a red toolbar. newIntent puts the vehicle id in the intent. On
 * first creation, onCreate turns the status bar red and adds SosFragment with that id. Navigation
 * requests from the fragments come back here: showSosList places the contact list on top, and the
 * two onSosContactSelected overloads place the edit screen on top. These later fragments are added
 * with the third flag true, unlike the first one.
 */
package io.moj.mobile.android.motion.ui.sos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.settings.sos.SettingsEditSosFragment
import io.moj.mobile.android.motion.ui.settings.sos.SettingsSosFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class SosActivity : AuthenticatedActivity(), SosNavigation {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_toolbar_red)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(this, toolbar, true, R.string.card_sos_setup_title)

        if (savedInstanceState == null) {
            setRedStatusBar()

            val vehicleId = intent.getStringExtra(VEHICLE_ID_KEY)

            // The id is read without a null check; newIntent always sets it.
            addFragment(FRAGMENT_CONTAINER_RES_ID, SosFragment.newInstance(vehicleId), false, true)
        }
    }

    /**
     * Copies the title into the support action bar, so a fragment that sets activity.title, as
     * SosFragment does, changes the toolbar text.
     */
    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        supportActionBar?.title = title
    }

    private fun setRedStatusBar() {
        window.run {
            // statusBarColor only takes effect once the translucent flag is cleared and the
            // system-bar-background flag is set.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            statusBarColor = ContextCompat.getColor(this@SosActivity, R.color.vermillion_dark)
        }
    }

    fun showSosList() {
        // navigate to list of SOS contacts
        addFragment(
            FRAGMENT_CONTAINER_RES_ID,
            SettingsSosFragment.newInstance(),
            true,
            true
        )
    }

    /**
     * The edit screen is built from a name and a phone number.
     */
    override fun onSosContactSelected(name: String, phone: String) {
        addFragment(
            FRAGMENT_CONTAINER_RES_ID,
            SettingsEditSosFragment.newInstance(name, phone),
            true,
            true
        )
    }

    /**
     * The edit screen is built from a contact id alone.
     */
    override fun onSosContactSelected(contactId: String) {
        addFragment(
            FRAGMENT_CONTAINER_RES_ID,
            SettingsEditSosFragment.newInstance(contactId),
            true,
            true
        )
    }

    companion object {
        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content
        private const val VEHICLE_ID_KEY = "vehicle_id_key"

        fun newIntent(context: Context, vehicleId: String): Intent {
            return Intent(context, SosActivity::class.java).apply {
                putExtra(VEHICLE_ID_KEY, vehicleId)
            }
        }
    }
}
