/*
 * Binds the device-details settings screen. Construction wires the header, the find and delete
 * buttons, and each detail row with a placeholder hint. displayDevice fills the IMEI, status,
 * find-button visibility, registered-to row and phone number from a Device and Asset.
 * displayV3MojioData separately fills the version, firmware and last-contact rows from a Mojio.
 * Clicks are forwarded to OnSettingsClickListener, and displayDevice must run before the find or
 * delete buttons are clicked because onClick reads the lateinit device.
 */
package io.moj.mobile.android.motion.ui.settings.devices.details

import android.view.View
import android.widget.Button
import android.widget.TextView

import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.ui.settings.SettingsViewUtils
import io.moj.mobile.android.motion.ui.settings.devices.DeviceStatus
import io.moj.mobile.android.motion.ui.settings.devices.determineDriveDeviceStatus
import io.moj.mobile.android.motion.ui.settings.devices.displayableName
import io.moj.mobile.android.motion.ui.settings.devices.getDevicesDisplayNameHint
import io.moj.mobile.android.motion.ui.settings.devices.getPlaceholderNoData
import io.moj.mobile.android.motion.util.AssetDeviceUtils
import io.moj.mobile.module.utility.android.common.TimeUtils
import io.moj.mobile.module.utility.android.extension.visible

/**
 * readOnly is nullable, and only true counts as read-only; null behaves like false, keeping the
 * delete button and registered-to row active.
 */
class DeviceSettingsPresenter(
    val root: View,
    val listener: OnSettingsClickListener,
    private val readOnly: Boolean?,
) : View.OnClickListener {
    /**
     * Assigned only by displayDevice; reading it earlier, as onClick does for find and delete,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var device: Device

    var asset: Asset? = null

    private var deviceSortedId: Int = 0

    /**
     * Stays null until displayDevice builds the registered-to row, so a nickname click before then
     * sends an empty string.
     */
    private var tvRegisteredTo: TextView? = null
    /**
     * Property initializers run in declaration order before the init block, so this row and the
     * status row exist before any init code runs.
     */
    private val tvImei: TextView =
        SettingsViewUtils.initSetting(root.findViewById<View>(R.id.container_imei), R.string.devices_settings_imei, 0)
            .apply {
                hint = getPlaceholderNoData()
                visibility = View.VISIBLE
            }
    private val tvStatus: TextView =
        SettingsViewUtils.initSetting(root.findViewById<View>(R.id.container_status), R.string.devices_settings_status, 0)
            .apply {
                hint = getPlaceholderNoData()
                visibility = View.VISIBLE
            }

    private lateinit var versionContainer: View
    private lateinit var versionTextView: TextView

    private lateinit var msisdnContainer: View
    private lateinit var msisdnTextView: TextView

    private lateinit var manufacturerContainer: View
    private lateinit var manufacturerTextView: TextView

    private lateinit var mcuFirmwareContainer: View
    private lateinit var mcuFirmwareTextView: TextView

    private lateinit var modemFirmwareContainer: View
    private lateinit var modemFirmwareTextView: TextView

    private lateinit var lastConnectionContainer: View
    private lateinit var lastConnectionTextView: TextView

    /**
     * Runs once per presenter: sets the header text, attaches click handling and prepares every
     * row with a placeholder hint so empty values show that hint.
     */
    init {
        root.findViewById<TextView>(R.id.txt_header).setText(R.string.devices_settings_device_details)

        root.findViewById<Button>(R.id.btn_find_device)
            .setOnClickListener(this)

        root.findViewById<Button>(R.id.btn_delete_device).apply {
            // Read-only mode hides the delete button entirely instead of leaving it visible
            // without a listener.
            if (readOnly == true) {
                visibility = View.GONE
            } else {
                setOnClickListener(this@DeviceSettingsPresenter)
            }
        }

        // Each row follows one pattern: initSetting takes the container, a title resource and 0,
        // and returns the value TextView that later calls fill in.
        versionContainer = root.findViewById(R.id.container_version)
        versionTextView =
            SettingsViewUtils.initSetting(versionContainer, R.string.devices_settings_version, 0)
                .apply {
                    hint = getPlaceholderNoData()
                    visibility = View.VISIBLE
                }

        msisdnContainer = root.findViewById(R.id.container_number)
        msisdnTextView =
            SettingsViewUtils.initSetting(msisdnContainer, R.string.devices_settings_number, 0)
                .apply {
                    hint = getPlaceholderNoData()
                    visibility = View.VISIBLE
                }

        manufacturerContainer = root.findViewById(R.id.container_manufacturer)
        manufacturerTextView =
            SettingsViewUtils.initSetting(manufacturerContainer, R.string.devices_settings_manufacturer, 0)
                .apply {
                    hint = getPlaceholderNoData()
                    visibility = View.VISIBLE
                }

        mcuFirmwareContainer = root.findViewById(R.id.container_mcu_firmware)
        mcuFirmwareTextView =
            SettingsViewUtils.initSetting(mcuFirmwareContainer, R.string.devices_settings_firmware, 0)
                .apply {
                    hint = getPlaceholderNoData()
                    visibility = View.VISIBLE
                }

        modemFirmwareContainer = root.findViewById(R.id.container_modem_firmware)
        modemFirmwareTextView =
            SettingsViewUtils.initSetting(modemFirmwareContainer, R.string.devices_settings_modem_firmware, 0)
                .apply {
                    hint = getPlaceholderNoData()
                    visibility = View.VISIBLE
                }

        lastConnectionContainer = root.findViewById(R.id.container_last_connection_time)
        lastConnectionTextView =
            SettingsViewUtils.initSetting(lastConnectionContainer, R.string.devices_settings_last_connection, 0)
                .apply {
                    hint = getPlaceholderNoData()
                    visibility = View.VISIBLE
                }
    }

    override fun onClick(v: View?) {
        // Dispatches on view id; a null view or any other id does nothing.
        when (v?.id) {
            R.id.btn_find_device -> {
                // A device without an id still triggers the listener, with an empty string.
                listener.onFindDeviceClicked(device.id ?: "")
            }

            R.id.container_registered_to -> {
                // Sends the name currently shown in the row, which may be the normalized asset
                // name, not a raw field.
                listener.onNicknameClicked(tvRegisteredTo?.text?.toString() ?: "")
            }

            R.id.btn_delete_device -> {
                listener.onDeleteDeviceClicked(
                    imei = device.imei,
                    deviceId = device.id,
                    deviceName = device.name,
                )
            }
        }
    }

    /**
     * Stores the device, asset and sort id, then refreshes the rows that depend on them; it can be
     * called again to show a different device.
     */
    fun displayDevice(
        device: Device,
        asset: Asset?,
        deviceSortedId: Int,
    ) {
        this.device = device
        this.asset = asset
        this.deviceSortedId = deviceSortedId

        tvImei.text = device.imei ?: ""

        val context = tvStatus.context
        tvStatus.setText(determineDriveDeviceStatus(context, asset).displayableName())

        // The status is computed a second time here; the find button is shown only when that
        // status is ACTIVE, for example hidden when it is OFFLINE.
        root.findViewById<View>(R.id.btn_find_device).visible(determineDriveDeviceStatus(root.context, asset) == DeviceStatus.ACTIVE)

        // The registered-to row is set up again on every call, so its visibility and click
        // listener follow readOnly each time.
        tvRegisteredTo =
            SettingsViewUtils.initSetting(
                root.findViewById<View>(R.id.container_registered_to).apply {
                    if (readOnly == true) {
                        visibility = View.GONE
                    } else {
                        setOnClickListener(this@DeviceSettingsPresenter)
                    }
                },
                R.string.devices_settings_registered_to,
                0,
            )
        tvRegisteredTo?.let {
            it.visibility = View.VISIBLE
            // The hint comes from the asset and shows through whenever the normalized name is
            // empty.
            it.setHint(asset.getDevicesDisplayNameHint())
            it.text = AssetDeviceUtils.normalizeAssetName(it.context, asset)
        }

        // The phone-number row is updated only when an msisdn exists; otherwise it keeps whatever
        // it showed before.
        device.mojio?.msisdn?.let {
            msisdnTextView.text = it
            msisdnContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Each row is updated only when its value is present, so a null Mojio leaves every row
     * unchanged.
     */
    fun displayV3MojioData(mojio: Mojio?) {
        mojio?.vendor?.let { vendor ->
            versionTextView.text = mojio.hardwareVersion ?: vendor
            versionContainer.visibility = View.VISIBLE
        }

        mojio?.mainFirmwareVersion?.let {
            mcuFirmwareTextView.text = it
            mcuFirmwareContainer.visibility = View.VISIBLE
        }

        mojio?.firmwareVersion?.let {
            modemFirmwareTextView.text = it
            modemFirmwareContainer.visibility = View.VISIBLE
        }

        mojio?.lastContactTime?.let {
            // The server timestamp is formatted with the medium style for the root view's context.
            lastConnectionTextView.text = TimeUtils.formatServerTimestampMedium(root.context, it)
            lastConnectionContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Implemented by the host screen, which performs the find, rename and delete actions these
     * rows only report.
     */
    interface OnSettingsClickListener {
        fun onFindDeviceClicked(deviceId: String)

        fun onNicknameClicked(currentNickname: String)

        fun onDeleteDeviceClicked(
            imei: String?,
            deviceId: String?,
            deviceName: String?,
        )
    }
}
