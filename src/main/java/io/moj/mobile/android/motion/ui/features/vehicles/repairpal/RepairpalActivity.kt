package io.moj.mobile.android.motion.ui.features.vehicles.repairpal

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.repairpal.DtcDescription
import io.moj.mobile.android.motion.data.model.repairpal.ServiceDescription
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details.RepairpalServiceDetailsFragment
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.list.RepairpalServicesFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * Repairs and maintenance of one vehicle: the shops near it that service it (for a trouble code,
 * with the repair's estimate), then one shop's details.
 */
class RepairpalActivity : AuthenticatedActivity() {

    private val vehicleId: String by lazy { intent.getStringExtra(EXTRA_VEHICLE_ID) ?: "" }
    private val location: Location? by lazy { intent.getParcelableExtra<Location>(EXTRA_LOCATION) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, findViewById<Toolbar>(R.id.toolbar), true, R.string.repairs_and_maintenance)

        // On recreation the fragment manager brings back the screens itself.
        if (savedInstanceState == null) {
            addFragment(
                FRAGMENT_CONTAINER,
                RepairpalServicesFragment.newInstance(
                    intent.getStringExtra(EXTRA_VIN) ?: "",
                    intent.getStringExtra(EXTRA_DTC_CODE),
                    location
                ),
                addToBackStack = false,
                allowStateLoss = false
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** Shows the shop [service]; [dtcDescription] is the repair being priced, if any. */
    fun onServiceSelected(service: ServiceDescription, dtcDescription: DtcDescription?) {
        addFragment(
            FRAGMENT_CONTAINER,
            RepairpalServiceDetailsFragment.newInstance(location, service, dtcDescription, vehicleId),
            addToBackStack = true,
            allowStateLoss = true
        )
    }

    companion object {
        private val FRAGMENT_CONTAINER = R.id.container_content

        private const val EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID"
        private const val EXTRA_DTC_CODE = "EXTRA_DTC_CODE"
        private const val EXTRA_VIN = "EXTRA_VIN"
        private const val EXTRA_LOCATION = "EXTRA_LOCATION"
        private const val EXTRA_IMEI = "EXTRA_IMEI"

        /**
         * The shops for the vehicle [vehicleId] ([vin]) near [location]; with [dtcCode] they are
         * priced for the repair of that trouble code.
         */
        fun newIntent(
            context: Context,
            vehicleId: String,
            dtcCode: String?,
            vin: String,
            location: Location,
            imei: String?
        ): Intent = Intent(context, RepairpalActivity::class.java)
            .putExtra(EXTRA_VEHICLE_ID, vehicleId)
            .putExtra(EXTRA_DTC_CODE, dtcCode)
            .putExtra(EXTRA_VIN, vin)
            .putExtra(EXTRA_LOCATION, location)
            .putExtra(EXTRA_IMEI, imei)
    }
}
