/*
 * Shows and edits the speed-alert notification setting for one vehicle. onCreate resolves the unit
 * manager, and onCreateView builds a SettingsNotificationSpeedPresenter and registers this
 * fragment as its listener. A tap on the speed row opens an edit dialog whose result comes back
 * through onActivityResult, where it is validated. A switch toggle goes through onToggle. Both
 * paths fill settingsToBeSaved, show a progress dialog and call syncData, which sends that object
 * to the REST API.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import io.moj.java.sdk.model.enums.SpeedUnit
import io.moj.java.sdk.model.stream.Settings
import io.moj.java.sdk.model.values.Speed
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.UpdateVehicleNotificationSettingsCallback
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.SettingsUtils

import org.koin.android.ext.android.getKoin

class SettingsNotificationSpeedFragment : SettingsVehicleNotificationFragment(), SettingsNotificationSpeedPresenter.OnSpeedSettingsChangedListener {

    /**
     * Built by onActivityResult or onToggle just before
     * syncData(REQUEST_CODE_API_UPDATE_NOTIFICATIONS), which dereferences it with !!, so it must
     * be set before that call.
     */
    private var settingsToBeSaved: Settings? = null
    /**
     * Resolved in onCreate; onCreateView and every callback use it with !!, relying on onCreate
     * having run first.
     */
    private var unitManager: UnitConversionManager? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unitManager = getKoin().get<UnitConversionManager>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_settings_notification_detailed, container, false)
        rootView.findViewById<View>(R.id.divider).visibility = View.VISIBLE

        val frameLayoutToolbarActionButton = rootView.findViewById<FrameLayout>(R.id.container_settings_custom_notification)
        frameLayoutToolbarActionButton.visibility = View.VISIBLE
        // The speed row must be inside this container before the presenter is built, because the
        // presenter looks up txt_title and txt_subtitle inside it.
        frameLayoutToolbarActionButton.addView(layoutInflater.inflate(R.layout.item_setting_text, null))
        // The presenter is stored in the inherited property, and its click and toggle events come
        // back to this fragment through the listener.
        val presenter = SettingsNotificationSpeedPresenter(rootView, unitManager!!, vehicleId, setting).also {
            this.presenter = it
            it.setOnSpeedSettingsChangedListener(this)
        }

        // update subtitle
        setSubtitle(getString(setting.titleResId))

        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_EDIT_SPEED && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_OK)) {
            // The dialog returns the typed text in the "RESULT_TEXT" extra; when it is empty, an
            // error is set and the dialog stays open, because autoDismiss is off.
            val speedText = data!!.getStringExtra("RESULT_TEXT")

            if (TextUtils.isEmpty(speedText)) {
                dialogHelper!!.setEditDialogError(R.string.settings_notifications_speed_error_non_number)
                return
            }

            try {
                // Rounds to the nearest whole number, so "54.6" becomes 55 and "0.4" becomes 0,
                // which is rejected below; text that is not a number throws and is caught at the
                // end.
                val speed = Math.round(speedText!!.toFloat())
                if (speed == 0) {
                    dialogHelper!!.setEditDialogError(R.string.settings_notifications_speed_error_zero_body)
                    return
                }

                val userUnit = unitManager!!.speedUnit
                // The upper limit is read from a resource that matches the user's unit, so the
                // typed value is compared in that same unit.
                val maxVehicleSpeed = resources.getInteger(if (userUnit == SpeedUnit.MILES_PER_HOUR) R.integer.max_vehicle_speed_mph else R.integer.max_vehicle_speed_kmh)
                if (speed > maxVehicleSpeed) {
                    val maxSpeedString = getString(R.string.settings_notifications_speed_value_format, maxVehicleSpeed, getString(ContentUtils.getLabel(userUnit)))
                    dialogHelper!!.setEditDialogError(getString(R.string.settings_notifications_speed_error_more_than_record_msg, maxSpeedString))
                    return
                }

                // Only the threshold is filled in, in the user's current unit; the enable flag is
                // left unset on this path.
                settingsToBeSaved = Settings()
                settingsToBeSaved!!.speedThreshold =
                        Speed().apply {
                            speedUnit = unitManager!!.speedUnit
                            value = speed.toFloat()

                        }

                dialogHelper!!.showProgress(R.string.settings_notifications_progress_dialog_message)
                syncData(REQUEST_CODE_API_UPDATE_NOTIFICATIONS)
            } catch (e: NumberFormatException) {
                dialogHelper!!.setEditDialogError(R.string.settings_notifications_speed_error_non_number)
            }

        }
    }

    /**
     * For the update code, settingsToBeSaved is sent through restV3, and nothing is enqueued when
     * restV3 is null; any other code goes to the base class.
     */
    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_API_UPDATE_NOTIFICATIONS -> {
                getKoin().get<MojioClient>().restV3?.updateVehicleActivitySettings(vehicleId, settingsToBeSaved!!)
                        ?.enqueue(UpdateVehicleNotificationSettingsCallback(this, requestCode, true))
            }
            else -> super.syncData(requestCode)
        }
    }

    /**
     * Besides the new enabled flag, the current threshold is sent again, read from the given
     * settings and converted to the user's unit.
     */
    override fun onToggle(enabled: Boolean, settings: VehicleActivitySettings) {
        trackEvent(if (enabled) setting.notificationOnEvent else setting.notificationOffEvent)

        // restore "not changed" settings
        val speed = SettingsUtils.getSpeedActivityThreshold(context!!, unitManager!!, settings)
        val userUnit = unitManager!!.speedUnit

        settingsToBeSaved = Settings().apply {
            enableSpeedActivity = enabled
            speedThreshold =
                    Speed().apply {
                        speedUnit = userUnit
                        value = speed.toFloat()
                    }
        }

        dialogHelper!!.showProgress(R.string.settings_notifications_progress_dialog_message)
        syncData(REQUEST_CODE_API_UPDATE_NOTIFICATIONS)
    }

    override fun onClick(settings: VehicleActivitySettings) {
        // The dialog is pre-filled with the current threshold; the target and request code route
        // its result to onActivityResult.
        val speed = SettingsUtils.getSpeedActivityThreshold(context!!, unitManager!!, settings)
        val userUnit = unitManager!!.speedUnit
        // open dialog to edit speed
        EditTextDialogFragment.Builder(context!!).apply {
            title(R.string.settings_notifications_speed_format, getString(ContentUtils.getLabel(userUnit)))
            text(speed.toString())
            positiveButton(R.string.save)
            negativeButton(R.string.cancel)
            autoDismiss(false)
            inputType(InputType.TYPE_CLASS_NUMBER)
            target(this@SettingsNotificationSpeedFragment, REQUEST_CODE_EDIT_SPEED)
        }.show(fragmentManager!!, EditTextDialogFragment.TAG)
    }

    companion object {

        /**
         * 2 tags edit-dialog results, and 5 tags the API update passed to syncData and its
         * callback.
         */
        private const val REQUEST_CODE_EDIT_SPEED = 2
        private const val REQUEST_CODE_API_UPDATE_NOTIFICATIONS = 5

        /**
         * The vehicle id and setting travel as fragment arguments through the base class's
         * newArguments.
         */
        fun newInstance(vehicleId: String, setting: SettingsVehicleNotification): SettingsNotificationSpeedFragment {
            return SettingsNotificationSpeedFragment().apply {
                arguments = newArguments(vehicleId, setting)
            }
        }
    }
}
