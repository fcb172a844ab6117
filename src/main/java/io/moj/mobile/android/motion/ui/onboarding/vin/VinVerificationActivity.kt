/*
 * Hosts VinVerificationFragment in the content container under a white toolbar, for the vehicle id
 * that newIntent puts in the extras. The fragment is added only on a fresh start, since a restored
 * activity brings its fragment back. getFragment finds that fragment by its container id.
 */
package io.moj.mobile.android.motion.ui.onboarding.vin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * Verifies the VIN of one of the user's vehicles (VinVerificationFragment); RESULT_OK once saved.
 */
class VinVerificationActivity : AuthenticatedActivity() {

    override fun getFragment(): BaseFragment? =
        supportFragmentManager.findFragmentById(R.id.container_content) as? BaseFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar_white)
        ToolbarUtils.setupActionBar(this, findViewById<Toolbar>(R.id.toolbar), true, R.string.vin_verification_header)

        if (savedInstanceState == null) {
            // finish() returns Unit, so this both closes a screen started without a vehicle id and
            // leaves onCreate before any fragment is added.
            val vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID) ?: return finish()
            addFragment(R.id.container_content, VinVerificationFragment.newInstance(vehicleId), false, false, false)
        }
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID"

        fun newIntent(context: Context, vehicleId: String): Intent =
            Intent(context, VinVerificationActivity::class.java).putExtra(EXTRA_VEHICLE_ID, vehicleId)
    }
}
