/*
 * Binds the speed-alert row of a vehicle notification screen and passes user actions to an
 * OnSpeedSettingsChangedListener. setSettings caches the loaded VehicleActivitySettings and shows
 * the unit label in the title and the converted threshold in the subtitle. Row clicks and switch
 * changes hand the listener that cached object, or fresh default settings for this vehicle when
 * none has been loaded. The listener must be registered through setOnSpeedSettingsChangedListener
 * so that the base class and this class share it.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.settings.notifications.SettingsNotificationSoundsAdapter
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.SettingsUtils
import io.moj.mobile.module.utility.android.view.ThemeUtils

class SettingsNotificationSpeedPresenter(root: View, private val unitManager: UnitConversionManager, private val vehicleId: String, setting: SettingsVehicleNotification) : SettingsVehicleNotificationPresenter(root, setting), CompoundButton.OnCheckedChangeListener, View.OnClickListener, SettingsNotificationSoundsAdapter.OnItemSelectedListener {

    interface OnSpeedSettingsChangedListener : OnSettingsChangedListener {
        fun onToggle(enabled: Boolean, settings: VehicleActivitySettings)

        fun onClick(settings: VehicleActivitySettings)
    }

    /**
     * This is the same container the fragment filled with the row layout; clicks on it reach
     * onClick below.
     */
    private val speedContainer = root.findViewById<View>(R.id.container_settings_custom_notification).apply {
        setOnClickListener(this@SettingsNotificationSpeedPresenter)
    }

    private val speedTitleTextView: TextView = speedContainer.findViewById<TextView>(R.id.txt_title).apply {
        visibility = View.VISIBLE
    }

    private val speedTextView: TextView = speedContainer.findViewById<TextView>(R.id.txt_subtitle).apply {
        visibility = View.VISIBLE
    }

    /**
     * Runs after the property initializers above, so both text views already exist.
     */
    init {
        speedTitleTextView.setTextColor(ThemeUtils.getTypedValue(context, R.attr.bodyTextOneColor).data)
        speedTextView.setTextColor(ContextCompat.getColor(context, R.color.greyish_brown_60))
    }

    private var speedChangeListener: OnSpeedSettingsChangedListener? = null

    /**
     * Stays null until setSettings is called; until then, clicks and toggles send newly created
     * default settings.
     */
    private var vehicleActivitySettings: VehicleActivitySettings? = null

    override fun setSettings(vehicleActivitySettings: VehicleActivitySettings?) {
        this.vehicleActivitySettings = vehicleActivitySettings
        super.setSettings(vehicleActivitySettings)
        val speed = SettingsUtils.getSpeedActivityThreshold(context, unitManager, vehicleActivitySettings)
        val unit = context.getString(ContentUtils.getLabel(unitManager.speedUnit))

        speedTitleTextView.apply {
            if (hasFocus()) {
                text = context.getString(R.string.settings_notifications_speed_limit_title, unit)
            } else {
                text = context.getString(R.string.settings_notifications_speed_limit_title, unit)
            }
        }
        speedTextView.text = speed.toString()
    }

    /**
     * NOTIFY is used when there is no speed entry, no sound, no useDefault, or useDefault is true;
     * only useDefault false together with a sound selects that entry's notificationSound.
     */
    override fun setSound(vehicleSound: VehicleSound?) {
        val sound = vehicleSound?.speed?.let {
            if (it.sound == null || it.useDefault == null || it.useDefault!!) {
                NotificationSound.NOTIFY
            } else {
                it.notificationSound
            }
        } ?: NotificationSound.NOTIFY
        adapter.populateSelectedSound(sound)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.container_settings_custom_notification -> {
                speedChangeListener?.onClick(vehicleActivitySettings ?: VehicleActivitySettings(vehicleId = vehicleId, settings = SettingsUtils.createNewSettings()))
            }
        }
    }

    /**
     * Registered both here and in the base class, so base events and speed events reach the same
     * object.
     */
    fun setOnSpeedSettingsChangedListener(speedSettingsChangedListener: OnSpeedSettingsChangedListener) {
        super.setOnSettingsChangedListener(speedSettingsChangedListener)
        this.speedChangeListener = speedSettingsChangedListener
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Changes on a switch that has not yet been laid out are ignored, so the listener is not
        // called for them.
        if (!ViewCompat.isLaidOut(buttonView)) return
        speedChangeListener?.onToggle(isChecked, vehicleActivitySettings
                ?: VehicleActivitySettings(vehicleId = vehicleId, settings = SettingsUtils.createNewSettings()))
    }

    /**
     * The speed row is shown only while the switch is enabled.
     */
    override fun setSwitchEnabled(enabled: Boolean) {
        super.setSwitchEnabled(enabled)
        speedContainer.visibility = if (enabled) View.VISIBLE else View.GONE
    }

}
