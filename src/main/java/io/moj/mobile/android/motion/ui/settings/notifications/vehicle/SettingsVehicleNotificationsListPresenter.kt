/*
 * Lists a vehicle's notifications and keeps no state besides the two values it is given. Assigning
 * settings or soundSettings redraws every row, and each bind reads isEnabled and getSound for that
 * row's notification. A tap on a row goes through onClicked to the matching listener call. Only
 * the trip start switch reports a change, through onSettingToggled. Saving is left to the
 * listener, which must assign the new settings back for the rows to change.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.java.sdk.model.stream.Settings
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings
import io.moj.mobile.android.motion.data.model.VehicleSound
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.module.utility.android.validation.SanityUtils

/**
 * The list of a vehicle's notifications: each row tells whether the notification is on and which
 * sound it plays, and opens its own screen. Trip start is also switched on and off right in its
 * row. Recalls and towing are listed only where the flavour has them.
 */
class SettingsVehicleNotificationsListPresenter(
    root: View,
    flavourManager: FlavourManager,
    private val listener: OnSettingChangedListener
) {

    /**
     * Each listed notification has its own click callback. onSettingToggled is only ever called
     * for TRIP_START, because no other row shows a switch.
     */
    interface OnSettingChangedListener {
        fun onSettingToggled(setting: SettingsVehicleNotification, enabled: Boolean)
        fun onTripStartClicked()
        fun onTripCompleteClicked()
        fun onLowFuelClicked()
        fun onSpeedClicked()
        fun onDisturbanceClicked()
        fun onTowClicked()
        fun onCheckEngineClicked()
        fun onLowBatteryClicked()
        fun onDtcClicked()
        fun onRecallsClicked()
        fun onAirFilterClicked()
    }

    /** The vehicle's notification settings; null shows every notification as off. */
    var settings: VehicleActivitySettings? = null
        set(value) {
            // Every assignment redraws all rows, even when the value is unchanged.
            field = value
            adapter.notifyDataSetChanged()
        }

    /** The vehicle's sounds; a notification without its own sound shows the default one. */
    var soundSettings: VehicleSound? = null
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
        }

    /**
     * The list is filtered once, at construction, and keeps the enum's declared order. Adapter
     * positions index into it, so a flavour change needs a new presenter.
     */
    private val notifications: List<SettingsVehicleNotification> = SettingsVehicleNotification.values().filter {
        when (it) {
            SettingsVehicleNotification.RECALLS -> flavourManager.isRecallEnabled()
            SettingsVehicleNotification.TOWING -> flavourManager.isTowAlertEnabled()
            else -> true
        }
    }

    /**
     * The adapter must be declared before the init block, because property initializers and init
     * run in source order; declared after it, the recycler would be given null.
     */
    private val adapter = Adapter()

    init {
        root.findViewById<TextView>(R.id.txt_info).setText(R.string.settings_notifications_info)
        root.findViewById<RecyclerView>(R.id.recycler).also {
            it.layoutManager = LinearLayoutManager(root.context)
            it.addItemDecoration(DividerItemDecoration(root.context))
            it.adapter = adapter
        }
    }

    private fun isEnabled(setting: SettingsVehicleNotification): Boolean {
        // Without settings, or when the inner settings object is null, every row shows as off.
        val settings: Settings = this.settings?.settings ?: return false
        // This when is an expression with no else branch, so a new enum constant won't compile
        // until its flag is mapped here.
        val value = when (setting) {
            SettingsVehicleNotification.TRIP_START -> settings.enableTripStartActivity
            SettingsVehicleNotification.TRIP_COMPLETE -> settings.enableTripCompletedActivity
            SettingsVehicleNotification.LOW_FUEL -> settings.enableLowFuelActivity
            SettingsVehicleNotification.SPEED_LIMIT -> settings.enableSpeedActivity
            SettingsVehicleNotification.DISTURBANCE -> settings.enableDisturbanceActivity
            SettingsVehicleNotification.TOWING -> settings.enableTowActivity
            SettingsVehicleNotification.CHECK_ENGINE -> settings.enableCheckEngineActivity
            SettingsVehicleNotification.DTC -> settings.enableDtcActivity
            SettingsVehicleNotification.LOW_BATTERY -> settings.enableLowBatteryActivity
            SettingsVehicleNotification.RECALLS -> settings.enableRecallActivity
            SettingsVehicleNotification.AIR_FILTER -> settings.enableAirFilterMaintenanceActivity
        }
        return SanityUtils.isTrue(value)
    }

    /**
     * Shows DEFAULT when no sound is stored for the notification, or when useDefault is true. When
     * useDefault is false or null, the stored notificationSound is shown.
     */
    private fun getSound(setting: SettingsVehicleNotification): NotificationSound {
        val sound = SettingsVehicleNotificationFragment.getSettingsSpecificSound(setting, soundSettings)
            ?: return NotificationSound.DEFAULT
        return if (sound.useDefault == true) NotificationSound.DEFAULT else sound.notificationSound
    }

    /**
     * Turns a row tap into the listener method for that notification.
     */
    private fun onClicked(setting: SettingsVehicleNotification) {
        when (setting) {
            SettingsVehicleNotification.TRIP_START -> listener.onTripStartClicked()
            SettingsVehicleNotification.TRIP_COMPLETE -> listener.onTripCompleteClicked()
            SettingsVehicleNotification.LOW_FUEL -> listener.onLowFuelClicked()
            SettingsVehicleNotification.SPEED_LIMIT -> listener.onSpeedClicked()
            SettingsVehicleNotification.DISTURBANCE -> listener.onDisturbanceClicked()
            SettingsVehicleNotification.TOWING -> listener.onTowClicked()
            SettingsVehicleNotification.CHECK_ENGINE -> listener.onCheckEngineClicked()
            SettingsVehicleNotification.DTC -> listener.onDtcClicked()
            SettingsVehicleNotification.LOW_BATTERY -> listener.onLowBatteryClicked()
            SettingsVehicleNotification.RECALLS -> listener.onRecallsClicked()
            SettingsVehicleNotification.AIR_FILTER -> listener.onAirFilterClicked()
        }
    }

    /**
     * Looks up each row's views once per inflated layout, so that rebinding a recycled row doesn't
     * search the view tree again.
     */
    private class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.txt_title)
        val subtitleTextView: TextView = itemView.findViewById(R.id.txt_subtitle)
        val switch: SwitchCompat = itemView.findViewById(R.id.switch_value)
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * The row is inflated with attachToRoot false, because the RecyclerView attaches it
         * itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_settings_vehicle_notification, parent, false))

        override fun getItemCount(): Int = notifications.size

        /**
         * The subtitle names the sound only when the notification is on; otherwise it reads "off"
         * and the sound is not looked up.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val setting = notifications[position]
            val context = holder.itemView.context
            val enabled = isEnabled(setting)

            holder.titleTextView.setText(setting.titleResId)
            holder.subtitleTextView.text = if (enabled) {
                context.getString(R.string.settings_notifications_list_on_format, context.getString(getSound(setting).nameResId))
            } else {
                context.getString(R.string.off)
            }
            // The click listener is replaced on every bind, so a recycled row opens the screen of
            // the notification it now shows.
            holder.itemView.setOnClickListener { onClicked(setting) }

            // Only trip start is switched from the list. The listener is detached while binding so
            // that showing the stored state is not reported as a toggle.
            holder.switch.setOnCheckedChangeListener(null)
            // Both branches set the visibility because a recycled view that once showed trip start
            // may be bound to another row.
            if (setting == SettingsVehicleNotification.TRIP_START) {
                holder.switch.visibility = View.VISIBLE
                holder.switch.isChecked = enabled
                holder.switch.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
                    listener.onSettingToggled(setting, isChecked)
                }
            } else {
                holder.switch.visibility = View.GONE
            }
        }
    }
}
