/*
 * Shows a GasStationLandingFragment for the vehicle id passed through newLandingIntent, under a
 * toolbar titled with the low-fuel card title. The fragment is added only on first creation, so
 * the fragment manager restores it after recreation. setTitle and setSubtitle write straight to
 * the action bar so the toolbar text can change after setup.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class LandingActivity : AuthenticatedActivity() {
    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

        fun newLandingIntent(context: Context, vehicleId: String): Intent {
            return Intent(context, LandingActivity::class.java).apply {
                putExtra(ARG_VEHICLE_ID, vehicleId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The title set here stays until setTitle is called.
        ToolbarUtils.setupActionBar(this, toolbar, true, R.string.card_low_fuel_title)

        if (savedInstanceState == null) {
            val vehicleId = intent.getStringExtra(ARG_VEHICLE_ID)
            addFragment(R.id.container_content, GasStationLandingFragment.newInstance(vehicleId), false, true)
        }
    }

    override fun setTitle(title: CharSequence) {
        // super.setTitle updates the activity title, and the next line also puts the title on the
        // support action bar.
        super.setTitle(title)
        supportActionBar?.title = title
    }

    fun setSubtitle(subtitle: CharSequence?) {
        // A null subtitle is passed through to the action bar as is.
        supportActionBar?.subtitle = subtitle
    }
}
