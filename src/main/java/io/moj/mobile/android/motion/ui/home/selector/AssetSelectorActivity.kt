/*
 * Presents an asset picker that slides up over the caller, hosts a selection fragment, and returns
 * the chosen asset id as an activity result under RESULT_KEY_ASSET_ID. The hosted fragment reports
 * back through onAssetSelected or onVehicleEditClicked, and the latter opens the car editor for a
 * result. A merge reported by that editor replaces the pending result with the merged vehicle id.
 * The floating arrow is shown only once the enter animation finishes and is hidden when the user
 * taps the empty area to dismiss.
 */
package io.moj.mobile.android.motion.ui.home.selector

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.settings.cars.edit.CarActivity
import io.moj.mobile.android.motion.ui.shared.ThemedSnackbar

class AssetSelectorActivity : AuthenticatedActivity() {

    private var fabArrow: FloatingActionButton? = null
    override fun getThemeRes(): Void? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_asset_selector)

        // Portrait is locked except on Android 8.0 (API 26), where the orientation is left
        // unspecified.
        requestedOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out)

        initArrow()

        // getFragment looks the fragment up by this same container id and casts it to
        // BaseFragment.
        addFragment(FRAGMENT_CONTAINER_RES_ID, AssetSelectionFragment.newInstance(), false, false)
    }

    private fun initArrow() {
        val container = findViewById<View>(R.id.container_toolbar_assetselector)
        fabArrow = container.findViewById(R.id.btn_selector)

        // Dismissing here sets no result, so the caller gets the default cancelled result unless a
        // merge already set one.
        container.findViewById<View>(R.id.empty_space).setOnClickListener {
            fabArrow?.hide()
            finish()
            overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out)
        }
    }


    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        fabArrow?.show()
    }

    override fun onResume() {
        super.onResume()
        app.updateServiceManager?.attachAll(this, pushAllNotifications = true)
    }

    fun onAssetSelected(assetId: String) {
        exit(assetId)
    }

    fun onVehicleEditClicked(vehicleId: String) {
        trackEvent(Event.HOME_SCREEN_DEVICE_SELECTOR_EDIT_CAR_DEVICE_TAPPED)
        // The request code is not checked on return; onActivityResult acts on any OK result that
        // carries the merge flag.
        startActivityForResult(CarActivity.newIntent(this, vehicleId), 0)
    }

    override fun getFragment(): BaseFragment {
        return supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER_RES_ID) as BaseFragment
    }

    private fun exit(assetId: String) {
        val resultIntent = Intent()
        resultIntent.putExtra(RESULT_KEY_ASSET_ID, assetId)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        // After a merge the selector stays open, but its result becomes the merged vehicle id, so
        // a later dismiss still delivers that id.
        if (data?.getBooleanExtra("RESULT_KEY_VEHICLES_MERGED", false) == true) {
            setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_KEY_ASSET_ID, data.getStringExtra("RESULT_KEY_VEHICLE_ID")))
            ThemedSnackbar.PRIMARY.make(findViewById<View>(android.R.id.content), R.string.car_profile_merge_car_success, Snackbar.LENGTH_LONG).show()
        }
    }

    companion object {
        const val RESULT_KEY_ASSET_ID = "RESULT_KEY_ASSET_ID"
        private val TAG = AssetSelectorActivity::class.java.simpleName
        private val FRAGMENT_CONTAINER_RES_ID = R.id.container_content

        fun newIntent(context: Context): Intent {
            return Intent(context, AssetSelectorActivity::class.java)
        }
    }
}
