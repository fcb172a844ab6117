/*
 * Hosts the service schedule screens in one content container below a toolbar. The launching
 * intent names the first fragment and carries its args, defaulting to the pager fragment. Its
 * public methods then drive navigation: onServiceScheduleDetailsSelected adds a detail fragment to
 * the same container, and onCompleteSelected records an analytics event and opens
 * ServiceScheduleActionActivity on its confirmation screen.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.model.ServiceInterval
import io.moj.mobile.android.motion.data.model.ServiceItem
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details.ServiceScheduleDetailFragment
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.pager.ServiceSchedulePagerFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class ServiceScheduleActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_toolbar)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, toolbar, true, 0)

        // The fragment is added only on first creation. After recreation the fragment manager
        // already holds it.
        if (savedInstanceState == null) {
            (intent.getStringExtra(EXTRA_FRAGMENT_NAME) ?: ServiceSchedulePagerFragment::class.java.name)
                .let { fragmentClassName ->
                    Fragment.instantiate(this, fragmentClassName, intent.getBundleExtra(EXTRA_ARGS))
                }.let { fragment ->
                    addFragment(FRAGMENT_CONTAINER_RES_ID, fragment, false, false)
                }
        }
    }

    /**
     * Adds the detail fragment for the given distance and vehicle. It uses the same container as
     * the initial fragment but with both flags true, unlike the false, false used in onCreate.
     */
    fun onServiceScheduleDetailsSelected(distance: Int, vehicleId: String) {

        val fragment = ServiceScheduleDetailFragment.newInstance(distance, vehicleId)
        addFragment(R.id.container_content, fragment, true, true)
    }

    fun onCompleteSelected(vehicleId: String, serviceDistance: Int, distanceUnit: String, serviceInterval: ServiceInterval?, serviceItems: List<ServiceItem>?) {
        // The event is tracked before the confirmation activity starts, so it is logged for every
        // confirm tap.
        trackEvent(Event.SERVICE_SCHEDULE_COMPLETED_CONFIRM_TAPPED)
        startActivity(ServiceScheduleActionActivity.newConfirmationIntent(this, vehicleId, serviceDistance, distanceUnit, serviceInterval, serviceItems))
    }

    companion object {

        private const val EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME"
        private const val EXTRA_ARGS = "EXTRA_ARGS"

        /**
         * Public key under which newServiceScheduleListIntent stores the vehicle id in the pager
         * fragment's args.
         */
        const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

        const val REQUEST_CODE_CREATE_NEW_DOCUMENT = 0x01

        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content

        /**
         * For a vehicle id such as "v1", returns an intent that opens the pager fragment with args
         * {ARG_VEHICLE_ID: "v1"}.
         */
        fun newServiceScheduleListIntent(context: Context, vehicleId: String): Intent {

            val fragmentName = ServiceSchedulePagerFragment::class.java.name

            val args = Bundle()
            args.putString(ARG_VEHICLE_ID, vehicleId)

            return newIntent(context, fragmentName, args)
        }

        /**
         * onCreate reads back the two extras written here.
         */
        fun newIntent(context: Context, fragmentName: String, args: Bundle): Intent {

            val i = Intent(context, ServiceScheduleActivity::class.java)

            i.putExtra(EXTRA_FRAGMENT_NAME, fragmentName)
            i.putExtra(EXTRA_ARGS, args)

            return i
        }
    }
}
