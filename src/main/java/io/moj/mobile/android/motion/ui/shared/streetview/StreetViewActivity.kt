/*
 * Shows a Street View panorama of one location under a toolbar that carries the vehicle name.
 * Callers build the launch intent with newIntent, which packs the LatLng and the name as extras.
 * onCreate reads them back, sets up the toolbar with close navigation and, on first creation only,
 * adds a StreetViewFragment for that location. On recreation the fragment manager restores the
 * existing fragment, so adding it again would stack a duplicate.
 */
package io.moj.mobile.android.motion.ui.shared.streetview

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.maps.model.LatLng

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseActivity
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class StreetViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)

        // portrait only, except on API 26 where the orientation is left unspecified
        requestedOrientation =
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

        // This is null if the intent was not built with newIntent; it is handed to ToolbarUtils as
        // is.
        val vehicleName = intent.getStringExtra(EXTRA_DATA_VEHICLE_NAME)

        // TOOLBAR
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, toolbar, true, vehicleName)
        ToolbarUtils.setupCloseNavigation(toolbar, R.attr.bodyTextOneColor)

        if (savedInstanceState == null) {

            val location = intent.getParcelableExtra<LatLng>(EXTRA_DATA_LOCATION)

            addFragment(
                FRAGMENT_CONTAINER_RES_ID,
                StreetViewFragment.newInstance(location),
                false,
                false
            )
        }
    }

    companion object {

        private const val EXTRA_DATA_LOCATION = "EXTRA_DATA_LOCATION"

        private const val EXTRA_DATA_VEHICLE_NAME = "EXTRA_DATA_VEHICLE_NAME"

        /**
         * The fragment goes into this container, which has to exist in activity_toolbar, the
         * layout set in onCreate.
         */
        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content

        /**
         * The location is parcelled into the intent and read back in onCreate with the same key.
         */
        fun newIntent(context: Context, location: LatLng, vehicleName: String): Intent {
            val intent = Intent(context, StreetViewActivity::class.java)
            intent.putExtra(EXTRA_DATA_LOCATION, location)
            intent.putExtra(EXTRA_DATA_VEHICLE_NAME, vehicleName)

            return intent
        }
    }
}
