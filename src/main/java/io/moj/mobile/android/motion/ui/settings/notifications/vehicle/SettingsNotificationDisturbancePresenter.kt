package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import io.moj.java.sdk.model.values.DeviceConfiguration
import io.moj.mobile.android.motion.R

/**
 * The disturbance notification screen: the switch and sounds of every vehicle notification, and
 * the device's disturbance sensitivity, shown while the notification is on. Choosing a
 * sensitivity is reported to the listener, which saves it on the device.
 */
class SettingsNotificationDisturbancePresenter(root: View, setting: SettingsVehicleNotification) :
    SettingsVehicleNotificationPresenter(root, setting), RadioGroup.OnCheckedChangeListener {

    interface OnDisturbanceSettingsChangedListener {
        fun onDisturbanceSensitivitySelected(sensitivity: DeviceConfiguration.DisturbanceThreshold)
    }

    private val thresholdContainer: View = root.findViewById(R.id.container_disturbance_threshold)
    private val radioGroup: RadioGroup = root.findViewById(R.id.radio_group_disturbance_threshold)
    private var disturbanceListener: OnDisturbanceSettingsChangedListener? = null

    init {
        radioGroup.setOnCheckedChangeListener(this)
    }

    fun setOnDisturbanceSettingsChangedListener(listener: OnDisturbanceSettingsChangedListener) {
        this.disturbanceListener = listener
    }

    /**
     * Shows the device's sensitivity without reporting it; null shows none chosen (while a change
     * is being saved, or after it failed).
     */
    fun setSensitivityThreshold(threshold: DeviceConfiguration.DisturbanceThreshold?) {
        radioGroup.setOnCheckedChangeListener(null)
        if (threshold == null) {
            radioGroup.clearCheck()
        } else {
            radioGroup.check(getRadioId(threshold))
        }
        radioGroup.setOnCheckedChangeListener(this)
    }

    override fun setSwitchEnabled(enabled: Boolean) {
        super.setSwitchEnabled(enabled)
        thresholdContainer.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Only a choice the user made by tapping a button is reported.
        val button = group.findViewById<RadioButton>(checkedId) ?: return
        if (!button.isChecked) return
        val threshold = when (checkedId) {
            R.id.radio_disturbance_threshold_low -> DeviceConfiguration.DisturbanceThreshold.LOW
            R.id.radio_disturbance_threshold_high -> DeviceConfiguration.DisturbanceThreshold.HIGH
            else -> DeviceConfiguration.DisturbanceThreshold.MEDIUM
        }
        disturbanceListener?.onDisturbanceSensitivitySelected(threshold)
    }

    private fun getRadioId(threshold: DeviceConfiguration.DisturbanceThreshold): Int = when (threshold) {
        DeviceConfiguration.DisturbanceThreshold.LOW -> R.id.radio_disturbance_threshold_low
        DeviceConfiguration.DisturbanceThreshold.MEDIUM -> R.id.radio_disturbance_threshold_medium
        DeviceConfiguration.DisturbanceThreshold.HIGH -> R.id.radio_disturbance_threshold_high
    }

    companion object {
        /** The sensitivity a device has until one is chosen. */
        val DEFAULT_SENSITIVITY = DeviceConfiguration.DisturbanceThreshold.MEDIUM
    }
}
