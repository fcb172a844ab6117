/*
 * Hosts the parking map screen: it sets up a toolbar with an up button and places a
 * ParkingMapFragment in the content container. It also serves as a SearchHistoryRepository that
 * keeps recent parking searches under its own preference. The hosted fragment calls back into the
 * activity to open parking details or reservation history and to set the toolbar title. A
 * successful result from map navigation finishes this activity and relaunches it with the same
 * intent.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.parking.ParkingPop
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.parking.details.ParkingDetailActivity
import io.moj.mobile.android.motion.ui.features.vehicles.parking.history.ReservationHistoryActivity
import io.moj.mobile.android.motion.ui.shared.addressPicker.SearchHistoryRepository
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class ParkingActivity : AuthenticatedActivity(), SearchHistoryRepository {
    companion object {
        @IdRes
        private val FRAGMENT_CONTAINER = R.id.container_content

        /**
         * A request code that must match the one used when map navigation is started, so that its
         * result reaches the branch in onActivityResult.
         */
        const val REQUEST_CODE_MAP_NAVIGATION = 1

        fun newIntent(context: Context): Intent {
            return Intent(context, ParkingActivity::class.java)
        }
    }

    override fun getAppCompatActivity(): AppCompatActivity {
        return this
    }

    /**
     * The search history is stored under the parking-specific preference key, with a capacity of
     * 5.
     */
    override fun getSearchHistoryStoringPreference() = Preference.PARKING_SEARCH_HISTORY
    override fun getCapacity() = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_toolbar)

        ToolbarUtils.setupActionBar(this, findViewById<Toolbar>(R.id.toolbar), true, R.string.settings_title)

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate in the
        // container.
        if (savedInstanceState == null) {
            addFragment(
                    FRAGMENT_CONTAINER,
                    ParkingMapFragment.newInstance(),
                    addToBackStack = false,
                    allowStateLoss = false
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?) = when (item!!.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_MAP_NAVIGATION -> {
                // Finishing and then starting with the same intent replaces this activity with a
                // fresh instance. Any other result code leaves the current screen as it is.
                if (resultCode == Activity.RESULT_OK) {
                    finish()
                    startActivity(intent)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The cast fails if the container is empty or holds a fragment that is not a BaseFragment.
     */
    override fun getFragment() = supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER) as BaseFragment

    /**
     * Called from the hosted fragment to open the detail screen for the chosen parking location.
     */
    fun onParkingDetails(parkingPop: ParkingPop) {
        startActivity(ParkingDetailActivity.newIntentForDetailScreen(this, parkingPop))
    }

    fun onReservationHistory() {
        startActivity(ReservationHistoryActivity.newIntentForReservationHistory(this))
    }

    fun setScreenTitle(title: String) {
        supportActionBar?.title = title
    }
}
