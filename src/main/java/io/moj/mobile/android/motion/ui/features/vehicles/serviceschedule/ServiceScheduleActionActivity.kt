/*
 * Hosts a single fragment under a white toolbar, with the fragment class and its arguments taken
 * from the launching intent. The companion builders write the fragment name and an args bundle
 * into the intent, and onCreate reads them back to instantiate the fragment. If no name is given,
 * the pager fragment is used. The fragment is added only on first creation.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.ServiceInterval
import io.moj.mobile.android.motion.data.model.ServiceItem
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.confirmation.ServiceScheduleConfirmationFragment
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.pager.ServiceSchedulePagerFragment
import io.moj.mobile.module.utility.android.extension.isNullOrEmpty
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class ServiceScheduleActionActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_toolbar_white)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, toolbar, false, 0)

        // On recreation the fragment manager restores the existing fragment. Adding it again here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            (intent.getStringExtra(EXTRA_FRAGMENT_NAME) ?: ServiceSchedulePagerFragment::class.java.name)
                .let { fragmentClassName ->
                    Fragment.instantiate(this, fragmentClassName, intent.getBundleExtra(EXTRA_ARGS))
                }.let { fragment ->
                    addFragment(CONTENT_RES_ID, fragment, false, false)
                }
        }
    }

    companion object {

        /**
         * These keys must match between newIntent and onCreate. ServiceScheduleActivity declares
         * its own constants with the same values.
         */
        private const val EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME"
        private const val EXTRA_ARGS = "EXTRA_ARGS"

        private val CONTENT_RES_ID = R.id.container_content

        /**
         * Builds an intent that opens ServiceScheduleConfirmationFragment, with the service data
         * packed into its args bundle.
         */
        fun newConfirmationIntent(context: Context, vehicleId: String, serviceDistance: Int, distanceUnit: String, serviceInterval: ServiceInterval?, serviceItems: List<ServiceItem>?): Intent {

            val fragmentName = ServiceScheduleConfirmationFragment::class.java.name

            val args = Bundle().apply {
                putInt("ARG_SERVICE_DISTANCE", serviceDistance)
                putString("ARG_SERVICE_DISTANCE_UNIT", distanceUnit)
                putString("VEHICLE_ID", vehicleId)
                // A null serviceInterval is stored as a null value under this key.
                putParcelable("ARG_SERVICE_INTERVAL", serviceInterval)
                // putParcelableArrayList needs an ArrayList, so the list is copied. A null or
                // empty input becomes an empty ArrayList, so the key is always present.
                putParcelableArrayList("ARG_SERVICE_ITEMS", if (serviceItems.isNullOrEmpty()) ArrayList() else ArrayList(serviceItems!!))
            }

            return ServiceScheduleActionActivity.newIntent(context, fragmentName, args)
        }

        fun newIntent(context: Context, fragmentName: String, args: Bundle): Intent =
            Intent(context, ServiceScheduleActionActivity::class.java).apply {
                putExtra(EXTRA_FRAGMENT_NAME, fragmentName)
                putExtra(EXTRA_ARGS, args)
            }
    }
}
