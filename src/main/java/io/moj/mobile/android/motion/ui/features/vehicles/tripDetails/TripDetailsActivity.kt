/*
 * Hosts the detail screens for one trip of one vehicle, filling a single content container with
 * one fragment at a time. newIntent packs the vehicle id, vehicle name, trip id and notification
 * metadata into extras. onCreate reads those extras to set the toolbar title and picks the first
 * fragment: TripDetailFragment when supportDriverScoring() is true, otherwise the overview or
 * full-map fragment. It then reports the notification origin for analytics. onTripOverview,
 * onTripMap and onTripBehavior add other fragments to the same container, and each reads its ids
 * back from the launching intent.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.IdRes
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.helper.ApptentiveEvent
import io.moj.mobile.android.motion.helper.ApptentiveManager
import io.moj.mobile.android.motion.helper.supportDriverScoring
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.ToolbarActivity
import io.moj.mobile.android.motion.ui.shared.AppRaterDialogHelper
import org.koin.android.ext.android.getKoin

class TripDetailsActivity : ToolbarActivity() {

    companion object {

        private val TAG = TripDetailsActivity::class.java.simpleName

        private const val EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME"
        private const val EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID"
        const val EXTRA_VEHICLE_NAME = "EXTRA_VEHICLE_NAME"
        private const val EXTRA_TRIP_ID = "EXTRA_TRIP_ID"
        private const val EXTRA_IS_NOTIFICATION = "EXTRA_IS_NOTIFICATION"
        private const val NOTIFICATION_TYPE = "NOTIFICATION_TYPE"
        private const val NOTIFICATION_ID = "NOTIFICATION_ID"
        private const val USER_ID = "USER_ID"
        private const val EXTRA_DATA_BUNDLE = "EXTRA_DATA_BUNDLE"
        @IdRes
        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content

        /**
         * The notification parameters default to empty strings, so all six extras written here are
         * always present on intents built by this method.
         */
        fun newIntent(
            context: Context,
            vehicleId: String,
            vehicleName: String,
            tripId: String,
            notificationType: String = "",
            notificationId: String = "",
            userId: String = ""
        ): Intent {
            val intent = Intent(context, TripDetailsActivity::class.java)
            intent.putExtra(EXTRA_VEHICLE_ID, vehicleId)
            intent.putExtra(EXTRA_VEHICLE_NAME, vehicleName)
            intent.putExtra(EXTRA_TRIP_ID, tripId)
            intent.putExtra(NOTIFICATION_TYPE, notificationType)
            intent.putExtra(NOTIFICATION_ID, notificationId)
            intent.putExtra(USER_ID, userId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ApptentiveManager is resolved from Koin's root scope. The engage call runs on every
        // onCreate, so it also fires when the activity is recreated.
        val apptentiveManager = getKoin().rootScope.get<ApptentiveManager>()
        apptentiveManager.engage(ApptentiveEvent.TRIP_DETAIL_SCREEN)

        setToolbarTitle(intent.getStringExtra(EXTRA_VEHICLE_NAME))
        // The flag defaults to false when the extra is absent, so the rater dialog appears only
        // for intents that explicitly set EXTRA_IS_NOTIFICATION to true.
        if (intent.getBooleanExtra(EXTRA_IS_NOTIFICATION, false)) {
            AppRaterDialogHelper().newCompletedTrip(this@TripDetailsActivity, supportFragmentManager)
        }

        // This branch adds TripDetailFragment whether or not savedInstanceState is null, unlike
        // the else branch below.
        if (supportDriverScoring()) {
            showToolbarShadow(true)
            val vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID)
            val tripId = intent.getStringExtra(EXTRA_TRIP_ID)
            addFragment(FRAGMENT_CONTAINER_RES_ID, TripDetailFragment.newInstance(vehicleId, tripId), false, false)
        } else {
            // Set the subTitle text
            setToolbarSubtitle(getString(R.string.vehicle_trip_details_toolbar_subtitle))

            // A fresh launch starts on the overview fragment, while a recreated activity adds the
            // full-map fragment instead.
            if (savedInstanceState == null) {
                onTripOverview()
            } else {
                // Handles resets
                onTripMap()
            }
        }

        //Send the newNotification is Processed event, if the flow starts from a notification
        Event.trackOriginOfApplicationLaunchFromNotification(
            baseContext,
            intent.getStringExtra(NOTIFICATION_ID), // notification_id
            intent.getStringExtra(NOTIFICATION_TYPE), // notification_type
            intent.getStringExtra(USER_ID) // user_id
        )
    }

    /**
     * Gives hosted fragments a way to overwrite the subtitle that onCreate set.
     */
    fun updateToolbarSubtitle(subtitle: String) {
        setToolbarSubtitle(subtitle)
    }

    /**
     * The safe cast yields null when the container is empty or holds a fragment that is not a
     * BaseFragment.
     */
    override fun getFragment() = supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER_RES_ID) as? BaseFragment

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item!! throws if the framework passes a null item. The toolbar's home (up) button is
        // treated as a back press.
        return when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each of these navigation methods reads the vehicle and trip ids from the launching intent,
     * not from stored fields, so they keep working after recreation as long as the intent carries
     * the extras.
     */
    fun onTripOverview() {
        showToolbarShadow(true)
        val vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID)
        val tripId = intent.getStringExtra(EXTRA_TRIP_ID)
        addFragment(FRAGMENT_CONTAINER_RES_ID, TripOverviewFragment.newInstance(vehicleId, tripId), false, false)
    }

    /**
     * Adds the full-map fragment. onCreate also calls this when restoring state on the
     * non-driver-scoring path.
     */
    fun onTripMap() {
        showToolbarShadow(true)
        val vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID)
        val tripId = intent.getStringExtra(EXTRA_TRIP_ID)
        addFragment(FRAGMENT_CONTAINER_RES_ID, TripOverviewFullMapFragment.newInstance(vehicleId, tripId), false, false)
    }

    fun onTripBehavior() {
        showToolbarShadow(true)
        val vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID)
        val tripId = intent.getStringExtra(EXTRA_TRIP_ID)
        addFragment(FRAGMENT_CONTAINER_RES_ID, TripBehaviorFragment.newInstance(vehicleId, tripId), false, false)
    }
}
