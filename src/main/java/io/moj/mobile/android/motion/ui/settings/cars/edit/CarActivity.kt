package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.settings.cars.edit.image.CarImageSelectionActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * A car's profile ([CarProfileFragment]): its name, picture, pin colour and style, licence plate,
 * VIN and odometer. [newIntent]'s isScrollToBottom opens it at the details still to fill in.
 */
class CarActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        ToolbarUtils.setupActionBar(this, findViewById<Toolbar>(R.id.toolbar), true, R.string.car_profile_title)

        if (savedInstanceState == null) {
            val vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID) ?: run {
                finish()
                return
            }
            val fragment = CarProfileFragment.newInstance(vehicleId, intent.getBooleanExtra(EXTRA_SCROLL_TO_BOTTOM, false))
            addFragment(CONTAINER_RES_ID, fragment, false, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getFragment(): BaseFragment? = supportFragmentManager.findFragmentById(CONTAINER_RES_ID) as? BaseFragment

    /** Opens the choice of the car's picture. */
    fun onVehicleImageEdit(vehicleId: String) {
        startActivity(CarImageSelectionActivity.newIntent(this, vehicleId))
    }

    /**
     * The server keeps no link between two records of one car, so a duplicate is merged by
     * removing it: the user is told how.
     */
    fun onMergeVehicleSelected(vehicleId: String) {
        AlertDialogFragment.Builder(this)
            .title(R.string.car_profile_merge_unavailable_title)
            .message(R.string.car_profile_merge_unavailable_message)
            .positiveButton(R.string.ok)
            .show(supportFragmentManager, TAG_DIALOG_MERGE)
    }

    companion object {
        private val CONTAINER_RES_ID = R.id.container_content
        private const val EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID"
        private const val EXTRA_SCROLL_TO_BOTTOM = "EXTRA_SCROLL_TO_BOTTOM"
        private const val TAG_DIALOG_MERGE = "TAG_DIALOG_MERGE"

        fun newIntent(context: Context, vehicleId: String, isScrollToBottom: Boolean = false): Intent =
            Intent(context, CarActivity::class.java)
                .putExtra(EXTRA_VEHICLE_ID, vehicleId)
                .putExtra(EXTRA_SCROLL_TO_BOTTOM, isScrollToBottom)
    }
}
