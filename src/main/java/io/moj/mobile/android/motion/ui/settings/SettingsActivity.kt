/*
 * Runs a whole settings flow inside one activity. The companion factories build Intents that carry
 * a fragment class name and its argument Bundle, and onCreate reads those two extras back to
 * create the root fragment in the content container. Later screens are added to the same container
 * by the on...Selected handlers, including the ones required by SosNavigation and
 * FeedbackNavigation. The root is added only when there is no saved state, and title and subtitle
 * changes are copied onto the support action bar.
 */
package io.moj.mobile.android.motion.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.helper.supportOpis
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.featureNavigation.SettingsWiFiDataFragmentFeatureNavigator
import io.moj.mobile.android.motion.ui.features.common.appointments.AppointmentsListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.LandingActivity
import io.moj.mobile.android.motion.ui.features.vehicles.overview.battery.CarStatusBatteryDetailFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.dtc.DtcListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel.SettingsFuelFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.help.IssuesHelpFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.recalls.RecallsHelpFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.recalls.RecallsListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi.SettingsWifiFragment
import io.moj.mobile.android.motion.ui.settings.about.SettingsAboutFragment
import io.moj.mobile.android.motion.ui.settings.account.SettingsAccountFragment
import io.moj.mobile.android.motion.ui.settings.deleteAccount.DeleteAccountFinalFragment
import io.moj.mobile.android.motion.ui.settings.deleteAccount.DeleteAccountPromptFragment
import io.moj.mobile.android.motion.ui.settings.devices.details.DeviceSettingsFragment
import io.moj.mobile.android.motion.ui.settings.devices.list.DevicesListFragment
import io.moj.mobile.android.motion.ui.settings.devices.map.DeviceMapFragment
import io.moj.mobile.android.motion.ui.settings.helpAndFeedback.FeedbackFragment
import io.moj.mobile.android.motion.ui.settings.helpAndFeedback.FeedbackNavigation
import io.moj.mobile.android.motion.ui.settings.helpAndFeedback.HelpAndFeedbackFragment
import io.moj.mobile.android.motion.ui.settings.helpAndFeedback.ThankYouFeedbackFragment
import io.moj.mobile.android.motion.ui.settings.notifications.SettingsNotificationsAssetListFragment
import io.moj.mobile.android.motion.ui.settings.notifications.vehicle.SettingsNotificationDisturbanceFragment
import io.moj.mobile.android.motion.ui.settings.notifications.vehicle.SettingsNotificationSpeedFragment
import io.moj.mobile.android.motion.ui.settings.notifications.vehicle.SettingsVehicleNotification
import io.moj.mobile.android.motion.ui.settings.notifications.vehicle.SettingsVehicleNotificationFragment
import io.moj.mobile.android.motion.ui.settings.notifications.vehicle.SettingsVehicleNotificationsListFragment
import io.moj.mobile.android.motion.ui.settings.sos.SettingsEditSosFragment
import io.moj.mobile.android.motion.ui.settings.sos.SettingsSosFragment
import io.moj.mobile.android.motion.ui.settings.tripexport.SettingsExportTripFragment
import io.moj.mobile.android.motion.ui.sos.SosNavigation
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * The base activity for the settings stack.  The root is given by [newIntent]
 *
 */
class SettingsActivity : AuthenticatedActivity(), SosNavigation, FeedbackNavigation {

    companion object {

        /**
         * The single container that every screen in this activity is added to; getFragment reads
         * the current screen back from it.
         */
        private const val CONTENT_RES_ID = R.id.container_content

        /**
         * Keys written by newIntent and read in onCreate. The name value is a fully qualified
         * class name from ::class.java.name, which is the form Fragment.instantiate expects.
         */
        const val EXTRA_FRAGMENT_NAME = "EXTRA_FRAGMENT_NAME"
        const val EXTRA_ARGS = "EXTRA_ARGS"

        /**
         * Opens the account screen as the root, passing the user id and the menu value through to
         * SettingsAccountFragment's arguments.
         */
        fun newAccountIntent(context: Context, userId: String, menu: Int): Intent {
            val name = SettingsAccountFragment::class.java.name
            val args = SettingsAccountFragment.newArguments(userId, menu)

            return newIntent(context, name, args)
        }

        /**
         * Both ids may be null and are passed through to SettingsWifiFragment's arguments as they
         * are.
         */
        fun newWifiIntent(context: Context, mojioId: String?, vehicleId: String?): Intent {
            val name = SettingsWifiFragment::class.java.name
            val args = SettingsWifiFragment.newArguments(mojioId, vehicleId)

            return newIntent(context, name, args)
        }

        /**
         * Builds the issues-list root for one vehicle; the overloads below reuse this method.
         */
        fun newDtcIntent(context: Context, vehicleId: String): Intent {
            val name = DtcListFragment::class.java.name
            val args = DtcListFragment.newArguments(vehicleId)

            return newIntent(context, name, args)
        }

        /**
         * The vehicle's issues list, where the code is one of the rows.
         */
        fun newDtcIntent(context: Context, vehicleId: String, dtcCode: String?): Intent = newDtcIntent(context, vehicleId)

        /**
         * The vehicle's issues list, where an oil warning is one of the rows and opens its details.
         */
        fun newOilIntent(context: Context, vehicleId: String): Intent = newDtcIntent(context, vehicleId)

        /**
         * The VIN may be null; the vehicle name is required and goes into the recalls list
         * arguments together with the id.
         */
        fun newRecallsIntent(context: Context, vehicleId: String, vinCode: String?, vehicleName: String): Intent {
            val name = RecallsListFragment::class.java.name
            val args = RecallsListFragment.newArguments(vehicleId, vinCode, vehicleName)

            return newIntent(context, name, args)
        }

        /**
         * The isZte flag is stored in the battery detail arguments next to the vehicle id.
         */
        fun newBatteryIntent(context: Context, vehicleId: String, isZte: Boolean): Intent {
            val name = CarStatusBatteryDetailFragment::class.java.name
            val args = CarStatusBatteryDetailFragment.newArguments(vehicleId, isZte)

            return newIntent(context, name, args)
        }

        /**
         * Returns a LandingActivity intent when the context reports OPIS support, the resource
         * flag is on, vehicleId is non-null and newLandingIntent gives a non-null intent.
         * Otherwise it falls back to the fuel settings screen. For example, with both checks true
         * and vehicleId "v1", a landing intent is returned if one is built; with vehicleId null
         * the fuel screen opens even when both checks pass.
         */
        fun newFuelIntent(context: Context, vehicleId: String?): Intent {

            // The lambda's parameter shadows the outer vehicleId. The lambda is only called at the
            // final return, so it is evaluated only when no landing intent was returned.
            val defaultIntent = { vehicleId: String? ->
                val name = SettingsFuelFragment::class.java.name
                val args = SettingsFuelFragment.newArguments(vehicleId)

                newIntent(context, name, args)
            }

            if (context.supportOpis() && context.resources.getBoolean(R.bool.dashboard_linking_opis_enabled)) {
                vehicleId?.let {
                    // Because let is inline, this return leaves newFuelIntent itself, not just the
                    // lambda, and skips the fallback.
                    LandingActivity.newLandingIntent(context, it)?.let { return it }
                }
            }
            return defaultIntent(vehicleId)
        }

        /**
         * The asset picker needs no arguments, so the shared empty Bundle is sent.
         */
        fun newNotificationsAssetSelectorIntent(context: Context?): Intent {

            val name = SettingsNotificationsAssetListFragment::class.java.name
            val args = Bundle.EMPTY

            return newIntent(context!!, name, args)
        }

        /**
         * Opens the per-asset notification list; deviceId may be null and is passed through to the
         * fragment's arguments.
         */
        fun newNotificationsIntent(context: Context?, assetId: String, deviceId: String?): Intent {

            val name = SettingsVehicleNotificationsListFragment::class.java.name
            val args = SettingsVehicleNotificationsListFragment.newArguments(assetId, deviceId)

            return newIntent(context!!, name, args)
        }

        /**
         * The device list root takes no arguments.
         */
        fun newDevicesIntent(context: Context): Intent {

            val name = DevicesListFragment::class.java.name
            val args = Bundle.EMPTY

            return newIntent(context, name, args)
        }

        fun newIntentForAppointments(context: Context): Intent {

            val name = AppointmentsListFragment::class.java.name
            val args = Bundle.EMPTY

            return newIntent(context, name, args)
        }

        /**
         * Withdrawing consent starts on the same prompt screen that onDeleteAccountSelected
         * pushes, but here it is the root.
         */
        fun newRescindingConsentIntent(context: Context): Intent {

            val name = DeleteAccountPromptFragment::class.java.name
            val args = Bundle.EMPTY

            return newIntent(context, name, args)
        }

        fun newAboutIntent(context: Context): Intent {
            val name = SettingsAboutFragment::class.java.name
            val args = Bundle.EMPTY

            return newIntent(context, name, args)
        }

        /**
         * Unlike the other argument-less screens, SOS builds its Bundle through its own
         * newArguments.
         */
        fun newSosIntent(context: Context): Intent {
            return newIntent(context, SettingsSosFragment::class.java.name, SettingsSosFragment.newArguments())
        }

        fun newHelpAndFeedbackIntent(context: Context): Intent {
            val name = HelpAndFeedbackFragment::class.java.name
            val args = Bundle.EMPTY

            return newIntent(context, name, args)
        }

        /**
         * Every factory above ends here. It builds an explicit Intent for this activity holding
         * the two extras that onCreate needs.
         */
        internal fun newIntent(context: Context, fragmentName: String, args: Bundle): Intent {

            val intent = Intent(context, SettingsActivity::class.java)
            intent.putExtra(EXTRA_FRAGMENT_NAME, fragmentName)
            intent.putExtra(EXTRA_ARGS, args)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // set content layout

        setContentView(R.layout.activity_toolbar)

        // toolbar

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // Makes the layout's toolbar the support action bar, so setTitle and setSubtitle below can
        // reach it through supportActionBar.
        ToolbarUtils.setupActionBar(this, toolbar, true, R.string.settings_title)

        // fragment

        if (null == savedInstanceState) {

            // On recreation the fragment manager restores the existing screens, so adding the root
            // again would put a second copy in the container.
            val fragmentName = intent.getStringExtra(EXTRA_FRAGMENT_NAME)
            val args = intent.getBundleExtra(EXTRA_ARGS)
            // Creates the fragment by reflection from its class name and sets args as its
            // arguments; the class needs a public no-argument constructor.
            val fragment = Fragment.instantiate(this, fragmentName, args)

            // The root is added with both flags false, unlike the pushed screens, which mostly
            // pass true, true.
            addFragment(CONTENT_RES_ID, fragment, false, false)
        }
    }

    /**
     * The toolbar's home/up button is handled as a back press and reported as consumed, so up and
     * the system back key take the same path. Other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId ?: null) {
            android.R.id.home -> {
                onBackPressed()

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Also sets the title on the support action bar, because the toolbar shows the action bar
     * title.
     */
    override fun setTitle(title: CharSequence) {
        super.setTitle(title)
        supportActionBar?.title = title
    }

    /**
     * Passing null clears the subtitle. Nothing happens if no action bar is set.
     */
    fun setSubtitle(subtitle: CharSequence?) {
        supportActionBar?.subtitle = subtitle
    }

    /**
     * Returns whatever fragment currently sits in the content container, cast to BaseFragment.
     */
    override fun getFragment(): BaseFragment? {

        return supportFragmentManager.findFragmentById(CONTENT_RES_ID) as BaseFragment
    }

    /**
     * Takes the vehicle id from the asset's vehicle, which must be present. It pushes the same
     * list screen that newNotificationsIntent opens as a root.
     */
    fun onVehicleNotificationSelected(asset: Asset) {

        val fragment = SettingsVehicleNotificationsListFragment.newInstance(asset.getVehicle()!!.vehicle.id, asset.deviceId)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    /**
     * The notification handlers that follow share one SettingsVehicleNotificationFragment and
     * differ only in the SettingsVehicleNotification kind passed in. Speed and, when enabled,
     * disturbance use their own fragment classes instead.
     */
    fun onVehicleTripStartNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.TRIP_START)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onVehicleTripCompleteNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.TRIP_COMPLETE)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onDtcHelpSelected() {

        addFragment(CONTENT_RES_ID, IssuesHelpFragment.newInstance(), true, true)
    }

    fun onRecallHelpSelected() {

        addFragment(CONTENT_RES_ID, RecallsHelpFragment.newInstance(), true, true)
    }

    fun onVehicleLowFuelNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.LOW_FUEL)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onVehicleSpeedNotificationSelected(vehicleId: String) {

        // Speed limits get a dedicated fragment, but it still takes the SPEED_LIMIT kind like the
        // generic screen.
        val fragment = SettingsNotificationSpeedFragment.newInstance(vehicleId, SettingsVehicleNotification.SPEED_LIMIT)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    /**
     * A resource boolean picks the screen. When it is true, the disturbance fragment is used,
     * which also takes mojioId. When it is false, the generic notification screen is used and
     * mojioId is not used.
     */
    fun onVehicleDisturbanceNotificationSelected(vehicleId: String, mojioId: String?) {

        val isNewDisturbanceNotificationDesign = resources.getBoolean(R.bool.disturbance_sensitivity_threshold_enabled)

        val fragment =
                if (isNewDisturbanceNotificationDesign) {
                    SettingsNotificationDisturbanceFragment.newInstance(vehicleId, mojioId, SettingsVehicleNotification.DISTURBANCE)
                } else {
                    SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.DISTURBANCE)
                }

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onVehicleTowNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.TOWING)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onVehicleCheckEngineNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.CHECK_ENGINE)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onVehicleLowBatteryNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.LOW_BATTERY)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onVehicleDtcNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.DTC)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onVehicleRecallsNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.RECALLS)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    fun onVehicleAirFilterNotificationSelected(vehicleId: String) {

        val fragment = SettingsVehicleNotificationFragment.newInstance(vehicleId, SettingsVehicleNotification.AIR_FILTER)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    /**
     * Trip export takes no arguments and is pushed on top of the current screen.
     */
    fun onExportTripSelected() {

        addFragment(CONTENT_RES_ID, SettingsExportTripFragment.newInstance(), true, true)
    }

    fun onShowDeviceOnMapSelected(deviceId: String) {

        addFragment(CONTENT_RES_ID, DeviceMapFragment.newInstance(deviceId), true, true)
    }

    /**
     * assetId has a default but comes before the required sortedId, so a caller that leaves it out
     * must pass sortedId by name.
     */
    fun onDeviceSettingsSelected(deviceId: String, assetId: String? = null, sortedId: Int) {

        val fragment = DeviceSettingsFragment.newInstance(deviceId, assetId, sortedId)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }

    /**
     * First step of account deletion; onConfirmDeleteAccountSelected pushes the final screen on
     * top of this prompt.
     */
    fun onDeleteAccountSelected() {

        addFragment(CONTENT_RES_ID, DeleteAccountPromptFragment.newInstance(), true, true)
    }

    fun onConfirmDeleteAccountSelected() {

        addFragment(CONTENT_RES_ID, DeleteAccountFinalFragment.newInstance(), true, true)
    }

    fun onSosSelected() {

        addFragment(CONTENT_RES_ID, SettingsSosFragment.newInstance(), true, true)
    }

    /**
     * Two SosNavigation overloads open the same edit screen, one from a name and phone number and
     * one from a contact id.
     */
    override fun onSosContactSelected(name: String, phone: String) {

        addFragment(CONTENT_RES_ID, SettingsEditSosFragment.newInstance(name, phone), true, true)
    }

    override fun onSosContactSelected(contactId: String) {

        addFragment(CONTENT_RES_ID, SettingsEditSosFragment.newInstance(contactId), true, true)
    }

    /**
     * The fragment class name comes from the feature navigator at run time, so the screen is
     * created by reflection, the same way as the root in onCreate.
     */
    fun onDataUsageSelected(mojioId: String?, vehicleId: String?) {

        val fragmentName = SettingsWiFiDataFragmentFeatureNavigator(this).getEntryPointClassName()
        val arguments = SettingsWiFiDataFragmentFeatureNavigator.newArguments(mojioId, vehicleId)

        val fragment = Fragment.instantiate(this, fragmentName, arguments)

        addFragment(CONTENT_RES_ID, fragment, true, true)
    }


    /**
     * Feedback is pushed with the flags true, false, unlike the true, true used by the other
     * pushed screens.
     */
    override fun onFeedbackSelected() {

        addFragment(CONTENT_RES_ID, FeedbackFragment.newInstance(), true, false)
    }

    /**
     * The thank-you screen is added with both flags false, the same as the root in onCreate.
     */
    override fun onThankYouForFeedbackSelected() {

        addFragment(CONTENT_RES_ID, ThankYouFeedbackFragment.newInstance(), false, false)
    }
}
