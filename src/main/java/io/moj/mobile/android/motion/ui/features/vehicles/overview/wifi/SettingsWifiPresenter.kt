/*
 * Drives a vehicle's Wi-Fi hotspot settings screen over an already inflated root view. Init finds,
 * labels and wires the rows, and shows or hides several of them based on resource flags and
 * context helpers. setMojio then fills the rows from a Mojio and stores it. The master switch and
 * the SSID, password and data-usage taps go out through OnSettingsChangedListener with the stored
 * Mojio, which is null until the first setMojio. Link rows open their URL directly, and
 * show-password toggling stays local.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi

import android.graphics.Color
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat

import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.showWiFiAccountSettingsUrl
import io.moj.mobile.android.motion.helper.showWiFiAdditionalFeatures
import io.moj.mobile.android.motion.helper.showWifiDataConsumptionExplanation
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import io.moj.mobile.android.motion.util.UrlUtils
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.mojio.MojioUtils

class SettingsWifiPresenter
/**
 * Building this presenter changes root's views: it sets texts, visibility and listeners at once,
 * and registers itself as click and checked-change listener.
 */
constructor(private val root: View, private val listener: SettingsWifiPresenter.OnSettingsChangedListener) : CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    // Set only by setMojio and passed to listener callbacks, so any callback that fires before the
    // first setMojio receives null.
    private var mojio: Mojio? = null

    /*
     * views
     */

    private val masterSwitchTextView: TextView = root.findViewById<View>(R.id.container_master_switch).findViewById<View>(R.id.txt_title) as TextView
    // The master and show-password switches share the id switch_value, so onCheckedChanged tells
    // them apart only by the tags set in init.
    private val masterSwitch: SwitchCompat = root.findViewById<View>(R.id.container_master_switch).findViewById<View>(R.id.switch_value) as SwitchCompat

    // Assigned in init, not here. setMojio reads it again to fill the SSID info and description
    // texts.
    private val contentView: View
    private val ssidContainer: View = root.findViewById(R.id.container_ssid)
    private val ssidTitleTextView: TextView = ssidContainer.findViewById<View>(R.id.txt_title) as TextView
    private val ssidTextView: TextView = ssidContainer.findViewById<View>(R.id.txt_subtitle) as TextView
    private val passwordContainer: View = root.findViewById(R.id.container_password)
    private val passwordTitleTextView: TextView = passwordContainer.findViewById<View>(R.id.txt_title) as TextView
    private val passwordTextView: TextView = passwordContainer.findViewById<View>(R.id.txt_subtitle) as TextView

    private val passwordShowContainer: View = root.findViewById(R.id.container_show_password_switch)
    private val passwordChangeTextView: TextView = passwordShowContainer.findViewById<View>(R.id.txt_title) as TextView
    private val passwordSwitch: SwitchCompat = passwordShowContainer.findViewById<View>(R.id.switch_value) as SwitchCompat

    private val bottomViewPresenter: BottomViewPresenter

    /*
     * init
     */

    init {

        // The tag identifies this switch in onCheckedChanged, because its id matches
        // passwordSwitch.
        masterSwitch.tag = TAG_MASTER_SWITCH
        masterSwitch.setOnCheckedChangeListener(this)

        contentView = root.findViewById(R.id.container_content)
        (contentView.findViewById<View>(R.id.txt_title) as TextView).setText(R.string.settings_wifi_header_hotspot)

        ssidContainer.setOnClickListener(this)
        ssidTitleTextView.setText(R.string.settings_wifi_ssid)

        passwordContainer.setOnClickListener(this)
        passwordTitleTextView.setText(R.string.settings_wifi_password)

        passwordShowContainer.setBackgroundColor(Color.TRANSPARENT)
        passwordChangeTextView.setText(R.string.settings_wifi_password_show_password)
        passwordSwitch.tag = TAG_PASSWORD_SWITCH
        passwordSwitch.setOnCheckedChangeListener(this)

        val txtDataUsage = root.findViewById<View>(R.id.txt_data_usage)
        val showDataUsage = root.context.resources.getBoolean(R.bool.show_wifi_data_usage)
        txtDataUsage.visibility = if (showDataUsage) View.VISIBLE else View.GONE
        txtDataUsage.setOnClickListener(this)
        val dataVolumeConsumption = root.findViewById<TextView>(R.id.data_volume_consumption)
        dataVolumeConsumption.text = root.context.getString(R.string.settings_wifi_data_consumption,
            root.context.getString(R.string.app_name))
        dataVolumeConsumption.visibility = if (root.context != null && root.context!!.showWifiDataConsumptionExplanation()) View.VISIBLE else View.GONE

        root.findViewById<View>(R.id.container_roaming_link).visibility =
            if (root.context.getBoolean(R.bool.show_wifi_roaming)) View.VISIBLE else View.GONE
        // Built once. The right button opens the roaming URL resource through UrlUtils with the
        // root's context.
        bottomViewPresenter = BottomViewPresenter.Builder(root)
            .withRightButton(R.string.settings_wifi_activate_roaming_link_text, false,
                object : BottomViewPresenter.OnRightButtonClickListener {
                    override fun onRightButtonClicked() {
                        UrlUtils.launch(this@SettingsWifiPresenter.root.context, R.string.wifi_roaming_url)
                    }
                })
            .build()

        val hotspotAccountDetails = root.findViewById<View>(R.id.container_mobilehotspot_account_details)
        if (root.context.showWiFiAccountSettingsUrl()) {
            hotspotAccountDetails.visibility = View.VISIBLE
            val txtAccountDetailsSubTitle = hotspotAccountDetails.findViewById<TextView>(R.id.txt_subtitle)
            txtAccountDetailsSubTitle.setOnClickListener(this)
            // The tag holds the same string that is shown. onClick launches whatever String tag a
            // clicked txt_subtitle view carries.
            txtAccountDetailsSubTitle.tag = root.context.getString(R.string.show_wifi_account_settings)
            txtAccountDetailsSubTitle.setText(R.string.show_wifi_account_settings)
            (hotspotAccountDetails.findViewById<View>(R.id.txt_title) as TextView).setText(R.string.settings_wifi_hotspot_carrier_site)
        } else {
            hotspotAccountDetails.visibility = View.GONE
        }
    }

    /*
     * callbacks
     */

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

        // Changes on switches that are not yet laid out are dropped, so they reach neither the
        // listener nor the password input type.
        if (!ViewCompat.isLaidOut(buttonView)) return

        if (buttonView.id == R.id.switch_value) {
            if (buttonView.tag == TAG_MASTER_SWITCH) {
                listener.onMasterSwitchChanged(mojio, isChecked)
            } else if (buttonView.tag == TAG_PASSWORD_SWITCH) {
                // Flips the current input type rather than reading isChecked: 129 becomes 1, and 1
                // or any other value becomes 129.
                passwordTextView.inputType =
                    if (passwordTextView.inputType == INPUT_TYPE_PASSWORD) INPUT_TYPE_PASSWORD_EMPTY else INPUT_TYPE_PASSWORD
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.container_ssid -> listener.onSSIDClicked(mojio)
            R.id.container_password -> listener.onPasswordClicked(mojio)
            // Only the account-details and additional-features subtitles get this presenter as
            // click listener, and both carry a String tag. Another txt_subtitle view registered
            // here without a String tag would throw on the cast.
            R.id.txt_subtitle -> UrlUtils.launch(v.context, v.tag as String)
            R.id.txt_data_usage -> listener.onDataUsageClicked()
        }
    }

    /*
     * public
     */

    fun setMojio(mojio: Mojio) {
        this.mojio = mojio

        // One flag drives both the master switch and the enabled state of the SSID and password
        // rows.
        val enabled = MojioUtils.isWifiEnabled(mojio)

        setMasterSwitch(enabled)
        ssidTextView.isEnabled = enabled
        passwordTitleTextView.isEnabled = enabled
        passwordShowContainer.isEnabled = enabled
        ssidContainer.isEnabled = enabled
        ssidTitleTextView.isEnabled = enabled
        passwordContainer.isEnabled = enabled
        passwordChangeTextView.isEnabled = enabled

        ssidTextView.text = mojio.wifiRadio.ssid
        // Derived again from the show-password switch on each call. Unchecked gives
        // INPUT_TYPE_PASSWORD (129), checked gives 1.
        passwordTextView.inputType = if (!passwordSwitch.isChecked) INPUT_TYPE_PASSWORD else INPUT_TYPE_PASSWORD_EMPTY
        passwordTextView.text = mojio.wifiRadio.password

        (contentView.findViewById<View>(R.id.txt_ssid_info) as TextView).text = root.context.getString(R.string.settings_wifi_ssid_info, mojio.wifiRadio.ssid)
        (contentView.findViewById<View>(R.id.txt_description) as TextView).text = root.context.getString(R.string.settings_wifi_info, root.context.getString(R.string.app_name), mojio.wifiRadio.ssid)

        val additionalFeatures = root.findViewById<View>(R.id.container_mobile_hotspot_additional_features)
        // Checked for each Mojio, so this row can appear or disappear on every setMojio call. Its
        // click listener and tag are set again each time it shows.
        if (root.context.showWiFiAdditionalFeatures(mojio)) {
            val txtAdditionalFeaturesSubTitle = additionalFeatures.findViewById<TextView>(R.id.txt_subtitle)
            txtAdditionalFeaturesSubTitle.setOnClickListener(this)
            txtAdditionalFeaturesSubTitle.tag = root.context.getString(R.string.show_wifi_additional_features)
            txtAdditionalFeaturesSubTitle.setText(R.string.show_wifi_additional_features)
            additionalFeatures.visibility = View.VISIBLE
            (additionalFeatures.findViewById<View>(R.id.txt_title) as TextView).setText(R.string.settings_wifi_hotspot_features)
            val urlToCheck = root.context.getString(R.string.show_wifi_additional_features)
            // The same string serves as the shown text, the click tag and the URL handed to
            // UrlUtils.checkUrlReachable along with the subtitle view.
            UrlUtils.checkUrlReachable(urlToCheck, txtAdditionalFeaturesSubTitle)
        } else {
            additionalFeatures.visibility = View.GONE
        }
    }

    private fun setMasterSwitch(enable: Boolean) {
        // Removing the listener first stops this programmatic change from calling
        // onMasterSwitchChanged. The listener is put back at the end.
        masterSwitch.setOnCheckedChangeListener(null)
        masterSwitch.isChecked = enable
        // Skips the thumb animation, so the switch shows the new state at once.
        masterSwitch.jumpDrawablesToCurrentState()
        // The label follows the switch's state, not the Mojio: enable true shows R.string.on,
        // false shows R.string.off.
        masterSwitchTextView.setText(if (enable) R.string.on else R.string.off)
        masterSwitch.setOnCheckedChangeListener(this)
    }

    /*
     * interface
     */

    interface OnSettingsChangedListener {

        /**
         * Called when the SSID row is tapped, with the stored Mojio, which may be null.
         */
        fun onSSIDClicked(mojio: Mojio?)

        /**
         * Called when the password row is tapped, with the stored Mojio, which may be null.
         */
        fun onPasswordClicked(mojio: Mojio?)

        /**
         * Called when the data-usage text is tapped. That text is hidden unless the
         * show_wifi_data_usage resource is true.
         */
        fun onDataUsageClicked()

        /**
         * Called only for master switch changes after layout. Changes made through setMasterSwitch
         * are not reported.
         */
        fun onMasterSwitchChanged(mojio: Mojio?, enabled: Boolean)

    }

    companion object {

        private val TAG_MASTER_SWITCH = "master"
        private val TAG_PASSWORD_SWITCH = "password"

        /**
         * The two input types applied to passwordTextView. INPUT_TYPE_PASSWORD is used while the
         * show-password switch is off.
         */
        private val INPUT_TYPE_PASSWORD_EMPTY = 1
        private val INPUT_TYPE_PASSWORD = 129
    }
}
