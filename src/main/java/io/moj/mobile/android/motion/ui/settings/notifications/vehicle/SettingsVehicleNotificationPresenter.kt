/*
 * Binds one vehicle notification setting's screen: a master switch with an on/off label, a sound
 * section header and a list of selectable sounds. Callers push stored state in through setSettings
 * and setSound. setSettings drives setSwitchEnabled, which updates the label and shows or hides
 * the sound section. User actions flow out the other way: switch changes reach the listener's
 * onToggle, and sound picks from the adapter reach its onCheckedChanged. A listener must be
 * registered before a sound can be picked.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.ui.settings.notifications.SettingsNotificationSoundsAdapter
import io.moj.mobile.android.motion.ui.settings.notifications.vehicle.SettingsVehicleNotification.*
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.module.utility.android.validation.SanityUtils
import io.moj.mobile.module.utility.android.view.SwitchUtils
import io.moj.mobile.module.utility.android.view.ThemeUtils

@Suppress("DEPRECATION")
open class SettingsVehicleNotificationPresenter(protected var root: View, private val setting: SettingsVehicleNotification) : View.OnClickListener, CompoundButton.OnCheckedChangeListener, SettingsNotificationSoundsAdapter.OnItemSelectedListener {

    /**
     * The switch is stored as a tag on its container, and the container is marked non-clickable.
     */
    private val masterSwitch = root.findViewById<View>(R.id.container_master_switch)!!.let { masterSwitchContainer ->
        (masterSwitchContainer.findViewById<View>(R.id.switch_value) as SwitchCompat).apply {
            setOnCheckedChangeListener(this@SettingsVehicleNotificationPresenter)
            masterSwitchContainer.setTag(R.id.tag_switch, this)
            masterSwitchContainer.isClickable = false
        }
    }


    private val masterSwitchTextView = root.findViewById<View>(R.id.container_master_switch)!!.findViewById<View>(R.id.txt_title) as TextView
    private val soundSectionHeader =
        (root.findViewById<View>(R.id.txt_notification_sound_section_header) as TextView).apply {
            // The theme must define accentTwoColor, otherwise the !! throws while the presenter is
            // being built.
            setTextColor(ThemeUtils.getTypedValue(this@SettingsVehicleNotificationPresenter.context, R.attr.accentTwoColor)!!.data)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }
    /**
     * This recycler id is resolved from a different R class than the other views.
     */
    private val recyclerView = root.findViewById<RecyclerView>(com.metropcs.metrosmartride.R.id.recycler)!!.apply {
        layoutManager = LinearLayoutManager(this@SettingsVehicleNotificationPresenter.context)
        addItemDecoration(DividerItemDecoration(this@SettingsVehicleNotificationPresenter.context))
    }
    protected lateinit var adapter : SettingsNotificationSoundsAdapter;
    protected var listener : OnSettingsChangedListener? = null

    protected val context : Context
        get() = root.context

    /**
     * The adapter is created here because it takes this presenter as its selection listener. A
     * subTitleResId of 0 means there is no subtitle, so the info text is hidden.
     */
    init {
        adapter =  SettingsNotificationSoundsAdapter(setting, this)
        recyclerView.adapter = adapter

        if (setting.subTitleResId == 0) {
            root.findViewById<View>(R.id.txt_info)!!.visibility = View.GONE
        } else {
            (root.findViewById<View>(R.id.txt_info)  as TextView).setText(setting.subTitleResId)
        }
    }

    /**
     * Picks the flag that matches this presenter's setting. A null settings object, or a flag that
     * SanityUtils.isTrue rejects, leaves the switch off. For example, with LOW_FUEL and
     * enableLowFuelActivity true, the switch is turned on.
     */
    open fun setSettings(vehicleActivitySettings: VehicleActivitySettings?) {
        val enabled = vehicleActivitySettings?.run {
            when (setting) {
                TRIP_START -> SanityUtils.isTrue(enableTripStartActivity)
                TRIP_COMPLETE -> SanityUtils.isTrue(enableTripCompletedActivity)
                LOW_FUEL -> SanityUtils.isTrue(enableLowFuelActivity)
                SPEED_LIMIT -> SanityUtils.isTrue(enableSpeedActivity)
                DISTURBANCE -> SanityUtils.isTrue(enableDisturbanceActivity)
                TOWING -> SanityUtils.isTrue(enableTowActivity)
                CHECK_ENGINE -> SanityUtils.isTrue(enableCheckEngineActivity)
                DTC -> SanityUtils.isTrue(enableDtcActivity)
                LOW_BATTERY -> SanityUtils.isTrue(enableLowBatteryActivity)
                RECALLS -> SanityUtils.isTrue(enableRecallActivity)
                AIR_FILTER -> SanityUtils.isTrue(enableAirFilterMaintenanceActivity)
            }
        }?: false
        setSwitchEnabled(enabled)
    }

    /**
     * If a sound exists for this setting, useDefault true selects DEFAULT, while false or null
     * falls back to its stored notificationSound. With no specific sound, it uses the setting's
     * sound from VehicleSound.newDefault(), which must exist because of the !!.
     */
    open fun setSound(vehicleSound: VehicleSound?) {
        val specificSound = SettingsVehicleNotificationFragment.getSettingsSpecificSound(setting, vehicleSound)
        val soundSetting = if (specificSound != null) {
            specificSound.run { useDefault?.let { if(it) NotificationSound.DEFAULT else notificationSound }
                ?: notificationSound }
        } else {
            SettingsVehicleNotificationFragment.getSettingsSpecificSound(setting, VehicleSound.newDefault())!!.notificationSound
        }
        adapter.populateSelectedSound(soundSetting)
    }

    fun setOnSettingsChangedListener(listener: OnSettingsChangedListener) {
        this.listener = listener
    }

    override fun onClick(v: View) {
        // Clicks are ignored until a listener is set.
        listener ?: return
        when (v.id ) {
            R.id.container_master_switch -> masterSwitch.performClick()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Ignores changes on a switch that has not been laid out yet, so state applied before the
        // first layout does not reach onToggle.
        if (!ViewCompat.isLaidOut(buttonView)) return
        listener?.onToggle(isChecked) ?: return
    }

    /**
     * The label, header and sound list all follow the enabled state. Turning the switch off hides
     * both the header and the list.
     */
    protected open fun setSwitchEnabled(enabled: Boolean) {
        SwitchUtils.setState(masterSwitch, enabled, this)
        masterSwitchTextView.setText(if (enabled) R.string.on else R.string.off)
        soundSectionHeader.visibility = if (enabled) View.VISIBLE else View.GONE
        recyclerView.visibility = if (!enabled) View.GONE else View.VISIBLE
    }

    /**
     * Throws if no listener has been set.
     */
    override fun onItemSelected(sound: NotificationSound) {
        listener!!.onCheckedChanged(sound)
    }

    /**
     * Implemented by the owner of this presenter to persist toggles and sound choices.
     */
    interface OnSettingsChangedListener {
        fun onToggle(enabled: Boolean)
        fun onCheckedChanged(sound: NotificationSound)
    }
}
