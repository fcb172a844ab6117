/*
 * Hosts VinScanFragment under a toolbar and passes its scanned VIN back to the caller. The
 * fragment calls onVinScanResult, which sets RESULT_OK with the VIN extra and finishes the
 * activity. Callers then read the value with getScanVinResult.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * Provides a camera capture interface to capture a VIN.
 */
class VinScanActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(this, toolbar, true, null)

        // A restored instance already holds the fragment in the container, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            onVinScan()
        }
    }

    private fun onVinScan() {
        addFragment(FRAGMENT_CONTAINER_RES_ID, VinScanFragment.newInstance(), false, false)
    }

    fun onVinScanResult(vin: String) {
        val intent = Intent().apply {
            putExtra(RESULT_KEY_VIN, vin)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun getFragment(): BaseFragment {
        // Casts whatever is in the container; this throws if the container is empty or does not
        // hold a BaseFragment.
        return supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER_RES_ID) as BaseFragment
    }

    companion object {
        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content
        private val RESULT_KEY_VIN = "RESULT_KEY_VIN"

        fun newIntent(context: Context): Intent {
            return Intent(context, VinScanActivity::class.java)
        }

        fun getScanVinResult(result: Intent?): String? {
            return result?.getStringExtra(RESULT_KEY_VIN)
        }
    }

}
