/*
 * Hosts the list of the user's parking reservations. It sets up the toolbar layout with the
 * history title, and on first creation it puts a ReservationHistoryFragment in the content
 * container. Every reservation shown and every load happens in that fragment. The activity only
 * adds the up-arrow handling.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * The user's parking reservations.
 */
class ReservationHistoryActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, findViewById<Toolbar>(R.id.toolbar), true, R.string.parking_reservation_history)
        // Adding the fragment only when there is no saved state keeps a restored fragment from
        // gaining a duplicate on rotation.
        if (savedInstanceState == null) {
            addFragment(R.id.container_content, ReservationHistoryFragment(), addToBackStack = false, allowStateLoss = false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The toolbar's home button behaves exactly like the system back button.
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        fun newIntentForReservationHistory(context: Context): Intent = Intent(context, ReservationHistoryActivity::class.java)
    }
}
